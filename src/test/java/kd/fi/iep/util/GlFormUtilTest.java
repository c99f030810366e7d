/*
 * The GL form helpers on stored periods, users and voucher links, and on a view the
 * caller hands in.
 */
package kd.fi.iep.util;

import static kd.fi.iep.event.EventTestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * All tests read the data stored once in store(); none of them writes, so the order in which they
 * run does not matter.
 */
class GlFormUtilTest {

    @BeforeAll
    static void store() {
        save("bd_periodtype", 1L, "number", "PT1");
        // Period 9913 is type 2 yet sits in 2026 with number 13; the test expects 202612 as the
        // year's last period, so the lookups must keep to the period type of the period given.
        save("bd_periodtype", 2L, "number", "PT2");
        for (int year = 2025; year <= 2026; year++) {
            for (int n = 1; n <= 12; n++) {
                save("bd_period", year * 100L + n, "periodtype", 1L, "periodyear", year, "periodnumber", n,
                        "begindate", new Date(year * 1000L + n));
            }
        }
        save("bd_period", 9913L, "periodtype", 2L, "periodyear", 2026, "periodnumber", 13);
        save("bos_org", 301L, "name", "财务部");
        save("bos_org", 302L, "name", "审计部");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 20L);
        for (long dpt = 300; dpt <= 302; dpt++) {
            DynamicObject entry = user.getDynamicObjectCollection("entryentity").addNew();
            entry.set("dpt", dpt);
            // Only department 300 is part-time, and no bos_org row with id 300 exists; the test
            // expects 301, the first entry that is not part-time.
            entry.set("ispartjob", dpt == 300);
        }
        SaveServiceHelper.save(new DynamicObject[]{user});
        save("gl_voucherrelation", 0L, "srcentity", 1001L, "targentity", 9001L);
        save("gl_voucherrelation", 0L, "srcentity", 1002L, "targentity", 9002L);
        // Source 1003 is linked but not asked for, so the expected [9001, 9002] also checks that
        // only the given sources are matched.
        save("gl_voucherrelation", 0L, "srcentity", 1003L, "targentity", 9003L);
    }

    @Test
    void helpersWorkOnStoredData() {
        // With current org 9, [7, 9] gives 9, [5, 7] (9 not in it) gives the first element 5, and
        // an empty list gives null.
        RequestContext.create().setOrgId(9L);
        assertEquals(new BigDecimal("2.35"), GlFormUtil.setScale(new BigDecimal("2.345"), 2));
        // The expected -2.35 means a half is rounded away from zero for negative values as well as
        // positive ones.
        assertEquals(new BigDecimal("-2.35"), GlFormUtil.setScale(new BigDecimal("-2.345"), 2));
        assertEquals(9L, (long) GlFormUtil.getDefaultAcctOrg(Arrays.asList(7L, 9L)));
        assertEquals(5L, (long) GlFormUtil.getDefaultAcctOrg(Arrays.asList(5L, 7L)));
        assertNull(GlFormUtil.getDefaultAcctOrg(Collections.emptyList()));
        Map<String, Set<Long>> map = new HashMap<>();
        GlFormUtil.putMap(map, "a", 1L);
        // Adding 1 twice leaves one entry, so the map's values behave as sets: {a=[1, 2]}.
        GlFormUtil.putMap(map, "a", 1L);
        GlFormUtil.putMap(map, "a", 2L);
        assertEquals("{a=[1, 2]}", map.toString());
        BasedataEdit edit = new BasedataEdit();
        // A null filter leaves the edit with no filters rather than adding a null entry.
        GlFormUtil.setF7ClickFilter(edit, null);
        assertTrue(edit.getQFilters().isEmpty());
        assertEquals("[9001, 9002]", GlFormUtil.queryVoucherId(Arrays.asList(1001L, 1002L)).toString());
    }

    @Test
    void periodsOfTheYearAndTheSamePeriodYearsBack() {
        assertEquals(202612L, GlFormUtil.getCurYearMaxPeriod(202605L).getPkValue());
        assertEquals(202601L, GlFormUtil.getCurYearMinPeriod(202605L).getPkValue());
        assertEquals(202503L, GlFormUtil.getSamePeriodOfYear(202603L, 1).getLong("id"));
        // Null because 2024 periods were never stored; one year back from 202503 finds nothing.
        assertNull(GlFormUtil.getSamePeriodOfYear(202503L, 1));
        assertNull(GlFormUtil.getCurYearMaxPeriod(null));
    }

    @Test
    void firstDepartmentThatIsNotPartTime() {
        Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(20L);
        assertEquals(301L, dpt.get("dpt"));
        assertEquals("财务部", dpt.get("dptName"));
        // User 21 was never saved; the result still holds a "dpt" key, with 0L, rather than being
        // empty.
        assertEquals(0L, GlFormUtil.getDptNameByUserId(21L).get("dpt"));
    }

    @Test
    void voucherListOpensInNewTabWithTheFilterGiven() {
        // One-element array so the lambda can hand back the parameter it received; a local
        // variable could not be assigned from inside it.
        ListShowParameter[] shown = new ListShowParameter[1];
        GlFormUtil.goChronologicalPageVoucher(p -> shown[0] = p);
        assertEquals("gl_voucher", shown[0].getBillFormId());
        assertEquals("bos_list", shown[0].getFormId());
        assertEquals(ShowType.MainNewTabPage, shown[0].getOpenStyle().getShowType());
        assertEquals("tabap", shown[0].getOpenStyle().getTargetKey());
        assertEquals("GLUtil", shown[0].getCustomParams().get("source"));
        // Without a filter argument no list filter parameter is set at all.
        assertNull(shown[0].getListFilterParameter());

        GlFormUtil.goChronologicalPageVoucher(p -> shown[0] = p, "");
        // An empty string still creates the parameter, but with a null filter, which is different
        // from the no-argument overload.
        assertNull(shown[0].getListFilterParameter().getFilter());

        GlFormUtil.goChronologicalPageVoucher(p -> shown[0] = p, "billstatus = 'C'");
        QFilter filter = shown[0].getListFilterParameter().getFilter();
        // The filter is checked by evaluating it with every field returning "C", which matches
        // billstatus = 'C'.
        assertTrue(filter.test(f -> "C"));
    }

    @Test
    void dynamicObjectThroughJsonAndBack() {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(202603L, EntityMetadataCache.getDataEntityType("bd_period"));

        DynamicObject back = GlFormUtil.fromDynamicString(GlFormUtil.toDynamicObjectJson(period),
                EntityMetadataCache.getDataEntityType("bd_period"));

        assertEquals(202603L, back.getPkValue());
        // The base-data reference comes back as its id under "periodtype_id", here 1L from period
        // type 1.
        assertEquals(1L, back.getLong("periodtype_id"));
        assertEquals(2026, back.getInt("periodyear"));
        // The begin date has to survive the round trip unchanged, down to the millisecond value
        // stored in store().
        assertEquals(period.get("begindate"), back.get("begindate"));
    }
}
