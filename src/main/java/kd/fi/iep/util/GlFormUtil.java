/*
 * Static helpers for general-ledger forms: opening list pages, finding the first, last or
 * prior-year period in bd_period, rounding, choosing a default organization, and looking up
 * vouchers and departments. They also convert a DynamicObject to and from JSON. The period helpers
 * load the current period first and then query bd_period with the same period type, so results
 * never cross period types. The methods hold no state and can be called in any order.
 */
package kd.fi.iep.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class GlFormUtil {

    /**
     * 跳转到总账凭证页面
     *
     * @param view
     */
    public static void goChronologicalPageVoucher(IFormView view) {
        // Opens the voucher list with no filter; passing null, not an empty string, means no list
        // filter parameter is set at all.
        goChronologicalPage(view, "gl_voucher", null);
    }

    /**
     * 跳转到总账凭证页面
     *
     * @param view
     * @param filterParameter 过滤条件，序列化字符串
     */
    public static void goChronologicalPageVoucher(IFormView view, String filterParameter) {
        goChronologicalPage(view, "gl_voucher", filterParameter);
    }

    public static void goChronologicalPage(IFormView view, String pageKey, String filterParameter) {
        goChronologicalPage(view, pageKey, filterParameter, null);
    }

    /**
     * Opens the list of pageKey inside the standard list form as a new main tab in the tabap
     * container, tagged with custom param source set to GLUtil.
     */
    public static void goChronologicalPage(IFormView view, String pageKey, String filterParameter, List<SqlParameter> sqlParameters) {
        final ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(pageKey);
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabap");
        // A null value skips the filter parameter, an empty string sets an empty
        // ListFilterParameter, and any other text must be a serialized QFilter.
        if (null != filterParameter) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            if (StringUtils.isNotEmpty(filterParameter)) {
                listFilterParameter.setFilter(QFilter.fromSerializedString(filterParameter));
            }
            showParameter.setListFilterParameter(listFilterParameter);
        }
        showParameter.setCustomParam("source", "GLUtil");
        view.showForm(showParameter);
    }

    /**
     * Returns the highest-numbered period of the current period's year and type, or null for a
     * null ID.
     */
    public static DynamicObject getCurYearMaxPeriod(Object curPeriodId) {
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        // Only periods at or after the current one in the same year qualify; sorted descending,
        // the first row is the last period, so period 5 of a twelve-period year returns period 12.
        QFilter filterNum = new QFilter("periodnumber", ">=", currPeriod.get("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter}, "periodnumber desc");
        if (cols.size() > 0) {
            // The query fetched only IDs, so the winning period is loaded again as a full object.
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }


    /**
     * Mirror of getCurYearMaxPeriod: numbers at or before the current one, sorted ascending, so
     * period 5 returns period 1 of that year.
     */
    public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<=", currPeriod.get("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter}, "periodnumber");
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }

    /**
     * 设置数字小数位，注意返回值，不要丢弃，重新赋值。
     *
     * @param val
     * @param scale
     * @return
     */
    public static BigDecimal setScale(BigDecimal val, int scale) {
        if (val == null) {
            return val;
        }
        // Rounds half up: 2.345 at scale 2 becomes 2.35, 2.344 becomes 2.34 and -2.345 becomes
        // -2.35; a null value is returned as null.
        return val.setScale(scale, BigDecimal.ROUND_HALF_UP);/*四舍五入*/
    }


    /**
     * 某期间往前推多少年的同期
     *
     * @param curperiodID 当前期间id
     * @param beforeValue 往前推的年数 通常传1
     */
    public static DynamicObject getSamePeriodOfYear(long curperiodID, int beforeValue){
        DynamicObject result = null;
        String entityName = "bd_period";
        String selector = "id,name,periodtype,periodyear,periodnumber,begindate,enddate";
        DynamicObject[] periodObjs = BusinessDataServiceHelper.load(entityName, selector, new QFilter[]{new QFilter("id", "=", curperiodID)});
        if (periodObjs == null || periodObjs.length == 0) {
            return result;
        }
        DynamicObject curPeriod = periodObjs[0];

        // Same period type and number, with the year reduced by beforeValue: period 3 of year Y
        // with beforeValue 1 matches period 3 of year Y-1.
        QFilter filterType = new QFilter("periodtype", "=", curPeriod.get("periodtype_id"));
        QFilter filterYear = new QFilter("periodyear", "=", curPeriod.getInt("periodyear") - beforeValue);
        QFilter filterNum = new QFilter("periodnumber", "=", curPeriod.getInt("periodnumber"));

        DynamicObjectCollection cols = QueryServiceHelper.query("gl.glutil.samePeriodOfYear", entityName, selector, new QFilter[]{filterType, filterYear, filterNum}, null);
        // Returns the first query row with the selector fields, not a full entity load; null when
        // nothing matches or the current period is not found.
        if (cols.size() > 0){
            result = cols.get(0);
        }
        return result;
    }

    /**
     * 获取默认组织：当前登录组织在列表中则取之，否则取列表第一个
     *
     * @param orgPkList
     * @return
     */
    public static Long getDefaultAcctOrg(List<Long> orgPkList) {
        Long curLoginOrg = RequestContext.get().getOrgId();
        // The login org wins if it is listed, otherwise the first element is used, and an empty
        // list gives null; for list [7, 9] the result is 9 with login org 9 and 7 with login org
        // 5.
        if (orgPkList.contains(curLoginOrg)) {
            return curLoginOrg;
        } else {
            if (!orgPkList.isEmpty()) {
                return orgPkList.get(0);
            }
        }
        return null;
    }

    /**
     * 向 Map<K,Set<V>> 中按 key 追加 value，key 不存在时新建集合
     *
     * @param map
     * @param key
     * @param value
     * @param <K>
     * @param <V>
     */
    public static <K, V> void putMap(Map<K, Set<V>> map, K key, V value) {
        // The set drops duplicates, so adding the same value twice under one key keeps one copy.
        if (map.containsKey(key)) {
            Set<V> accSet = map.get(key);
            accSet.add(value);
            map.put(key, accSet);
        } else {
            Set<V> accSet = new HashSet<>();
            accSet.add(value);
            map.put(key, accSet);
        }
    }



    /**
     * 动态设置F7控件的过滤条件
     * 有些字段类型是基础资料而且是辅助类型，不能使用setdefault设置默认值，使用此方法设置
     *
     * @param edit    要设置的F7控件
     * @param qFilter 特定的过滤条件
     */
    public static void setF7ClickFilter(BasedataEdit edit, QFilter qFilter) {
        // A null filter results in an empty filter list being set on the control.
        List<QFilter> list = new ArrayList<QFilter>();
        if (qFilter != null) {
            list.add(qFilter);
        }
        edit.setQFilters(list);
    }



    /**
     * 根据源单据id查找凭证id
     *
     * @param srcentityIDs 源单据id list
     * @return 凭证id list
     */
    public static List<Long> queryVoucherId(List<Long> srcentityIDs) {
        QFilter filter = new QFilter("srcentity", "in", srcentityIDs);
        // Reads targentity from gl_voucherrelation for every relation whose srcentity is among the
        // given IDs.
        DataSet dataSet = QueryServiceHelper.queryDataSet("gl_adjratevoucherref.getVoucherID", "gl_voucherrelation", "targentity", new QFilter[]{filter}, null);
        List<Long> voucherId = new ArrayList<>();
        try {
            for (Row row : dataSet) {
                voucherId.add(row.getLong("targentity"));
            }
        } finally {
            dataSet.close();
        }
        return voucherId;
    }


    /**
     * 根据当前用户id获取可用部门
     */
    public static Map<String,Object> getDptNameByUserId(Long creatorId){
        Map<String,Object> userDpt = new HashMap<>();
        // Defaults returned when the user has no rows or only part-time entries: dpt 0 and dptName
        // null.
        userDpt.put("dpt",0L);
        userDpt.put("dptName",null);
        //取第一条非兼职的可用部门，没有则返回默认值
        String selectField = "id,entryentity.dpt,entryentity.ispartjob,entryentity.dpt.name,name";
        QFilter idFilter = new QFilter("id", "=", creatorId);
        DynamicObjectCollection collection = QueryServiceHelper.query("gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField, new QFilter[] { idFilter }, "");
        if (collection.isEmpty()){
            return userDpt;
        }
        // The query yields one row per department entry of the user; the first entry not marked
        // part-time wins, in query order.
        for (DynamicObject userObj : collection) {
            boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
            if (!ispartjob){
                userDpt.put("dpt",userObj.get("entryentity.dpt"));
                userDpt.put("dptName",userObj.getString("entryentity.dpt.name"));
                return userDpt;
            }
        }
        return userDpt;

    }


    public static String toDynamicObjectJson(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Same settings as fromDynamicString so that a string produced here can be read back: full
        // locale values, complex properties included, and non-database properties not excluded.
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
    }

    public static DynamicObject fromDynamicString(String value, MainEntityType entityType) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        // The entity type passed in, not anything stored in the string, decides how the JSON is
        // bound.
        return (DynamicObject) jser.deserializeFromString(value, null);
    }

}
