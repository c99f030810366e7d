/*
 * Calls each GlFormUtil helper on a few stored periods, a user with departments and voucher links,
 * with a form view that prints what it is asked to show, and prints what comes back.
 */
package kd.fi.iep.example;

import static kd.fi.iep.example.EventHostExample.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.fi.iep.util.GlFormUtil;

/**
 * Prints results for a reader to check; GlFormUtilTest asserts on much of the same data.
 */
public class GlFormUtilExample {

    public static void main(String[] args) {
        // Org 200 is the current org, so getDefaultAcctOrg on [100, 200] can pick the one in the
        // list that matches the context.
        RequestContext.create().setOrgId(200L);
        save("bd_periodtype", 1L, "number", "PT01", "name", "自然年度");
        for (int year = 2025; year <= 2026; year++) {
            for (int n = 1; n <= 12; n++) {
                // Period ids are year × 100 + number, e.g. 2026 period 5 → 202605, the id passed
                // to the period lookups below; all 24 periods share period type 1.
                save("bd_period", year * 100L + n, "periodtype", 1L, "name", year + "年第" + n + "期",
                        "periodyear", year, "periodnumber", n, "begindate", new Date());
            }
        }
        save("bos_org", 301L, "name", "财务部");
        save("bos_org", 302L, "name", "审计部");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 20L);
        user.set("name", "李四");
        // Department 302 is added first and marked part-time, and 301 second and not part-time, so
        // the order of entries differs from the order of the part-time flag.
        addDpt(user, 302L, true);
        addDpt(user, 301L, false);
        SaveServiceHelper.save(new DynamicObject[]{user});
        // Each link is saved with id 0; sources 1001 and 1002 point to vouchers 9001 and 9002,
        // which queryVoucherId is asked for below.
        save("gl_voucherrelation", 0L, "srcentity", 1001L, "targentity", 9001L);
        save("gl_voucherrelation", 0L, "srcentity", 1002L, "targentity", 9002L);

        // The lambda prints every part of the show parameter it receives; a missing list filter
        // parameter prints "未设置" rather than throwing on getFilter().
        IFormView view = p -> System.out.println("打开: formId=" + p.getFormId() + " billFormId=" + p.getBillFormId()
                + " showType=" + p.getOpenStyle().getShowType() + " target=" + p.getOpenStyle().getTargetKey()
                + " 参数=" + p.getCustomParams()
                + " 过滤=" + (p.getListFilterParameter() == null ? "未设置" : p.getListFilterParameter().getFilter()));
        // Three calls to compare: no filter argument, an empty string and a real filter
        // expression.
        GlFormUtil.goChronologicalPageVoucher(view);
        GlFormUtil.goChronologicalPageVoucher(view, "");
        GlFormUtil.goChronologicalPageVoucher(view, "billstatus = 'C'");

        System.out.println("2026年第5期所在年度最后一期: " + GlFormUtil.getCurYearMaxPeriod(202605L).getString("name"));
        System.out.println("2026年第5期所在年度第一期: " + GlFormUtil.getCurYearMinPeriod(202605L).getString("name"));
        System.out.println("2026年第3期的上年同期: " + GlFormUtil.getSamePeriodOfYear(202603L, 1).getString("name"));
        System.out.println("2.345 保留两位: " + GlFormUtil.setScale(new BigDecimal("2.345"), 2));
        System.out.println("默认核算组织([100, 200], 当前 200): " + GlFormUtil.getDefaultAcctOrg(Arrays.asList(100L, 200L)));
        Map<String, Set<Long>> map = new HashMap<>();
        GlFormUtil.putMap(map, "org", 1L);
        GlFormUtil.putMap(map, "org", 2L);
        System.out.println("putMap: " + map);
        BasedataEdit edit = new BasedataEdit();
        GlFormUtil.setF7ClickFilter(edit, new QFilter("enable", "=", "1"));
        System.out.println("F7 过滤: " + edit.getQFilters());
        System.out.println("源单 1001, 1002 的凭证: " + GlFormUtil.queryVoucherId(Arrays.asList(1001L, 1002L)));
        System.out.println("李四的部门: " + GlFormUtil.getDptNameByUserId(20L));

        DynamicObject period = BusinessDataServiceHelper.loadSingle(202603L, EntityMetadataCache.getDataEntityType("bd_period"));
        // The period loaded by id 202603 is turned into JSON and then rebuilt against the same
        // bd_period entity type.
        String json = GlFormUtil.toDynamicObjectJson(period);
        System.out.println("期间 JSON: " + json);
        System.out.println("JSON 还原: " + GlFormUtil.fromDynamicString(json, EntityMetadataCache.getDataEntityType("bd_period")));
    }

    /**
     * Adds a department entry to the unsaved user; the caller saves the user once all entries are
     * in.
     */
    private static void addDpt(DynamicObject user, long dpt, boolean partTime) {
        DynamicObject entry = user.getDynamicObjectCollection("entryentity").addNew();
        entry.set("dpt", dpt);
        entry.set("ispartjob", partTime);
    }
}
