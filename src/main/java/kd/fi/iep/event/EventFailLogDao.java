/*
 * Records, deletes and prunes rows of the iep_event_fail_log entity, which holds failures of
 * event-trigger schemes. batchInsertFailLog reads each failed business record by id and turns
 * every record found into one log row through createFailLog. It then inserts the rows together
 * inside a newly opened transaction. insertSchemaErrorLog writes a single row for a scheme-level
 * failure, with the business-record fields left blank. The delete and cleanup methods remove rows
 * by scheme id, or by an opdate older than a retention window, and only log their own exceptions.
 */
package kd.fi.iep.event;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.util.LogORMHelper;

public class EventFailLogDao {

    private static final Log LOGGER = LogFactory.getLog(EventFailLogDao.class);

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private EventFailLogDao() {


    }

    /**
     * 插入处理失败的单据
     */
    public static void batchInsertFailLog(EventOperInfo operInfo, Date execstartdate, Object[] failBillIds,
                                          Map<Object, String> pkErrorMap, String traceId, String entityNumber, String operation) {
        // With no ids there is nothing to record, so this returns before any metadata lookup or
        // transaction is opened.
        if (failBillIds == null || failBillIds.length == 0) {
            return;
        }
        // 获取单据类型
        MainEntityType type = EntityMetadataCache.getDataEntityType(operInfo.getBussiness());
        String numberProp = null;
        int numberType = 0;

        // 判断numer类型是billno还是number
        if (containsProperty(type, "billno")
            && !type.getName().equalsIgnoreCase("ai_buildreport")) {
            numberProp = "billno";
            numberType = 1;
        } else if (containsProperty(type, "number")) {
            numberProp = "number";
            numberType = 2;
        }

        // With main org property "org" and a billno field the select list becomes
        // "id,org,org.number,org.name,billno"; createFailLog reads back exactly these column
        // names.
        StringBuilder sel = new StringBuilder();

        sel.append("id");

        if (Objects.nonNull(type.getMainOrg())) {
            sel.append(",");
            sel.append(type.getMainOrg());

            sel.append(",");
            sel.append(type.getMainOrg());
            sel.append(".number");

            sel.append(",");
            sel.append(type.getMainOrg());
            sel.append(".name");
        }

        if (Objects.nonNull(numberProp)) {
            sel.append(",");
            sel.append(numberProp);

        }

        // 独立新事务创建日志
        try (TXHandle txHandle = TX.requiresNew()) {

            try {
                // 查出原单信息
                DynamicObjectCollection coll = QueryServiceHelper.query(operInfo.getBussiness(), sel.toString(),
                    new QFilter("id", "in", failBillIds).toArray());

                DynamicObjectCollection logArray = new DynamicObjectCollection();

                // 构造批量入库日志信息
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("iep_event_fail_log");
                    createFailLog(operInfo, execstartdate, logObj, coll.get(i), numberType,
                        pkErrorMap != null ? pkErrorMap.get(coll.get(i).get("id")) : null, type.getMainOrg(), traceId,
                        entityNumber,
                        operation);
                    logArray.add(i, logObj);
                }

                // If none of the ids matched, this returns without inserting, and the
                // try-with-resources still closes the handle.
                if (logArray.size() == 0) {
                    return;
                }
                // 批量日志入库
                LogORMHelper.insert(logArray);

            } catch (Exception ex) {
                // The new transaction is marked for rollback and the exception is rethrown, so the
                // caller sees the failure.
                txHandle.markRollback();
                LOGGER.error("批量插入事件触发方案失败日志异常: " + ex);
                throw ex;
            }
        }
    }

    /**
     * 删除指定方案的所有失败日志
     *
     * @param schemaId 方案ID
     */
    public static void deleteBySchemaId(long schemaId) {
        // Failures are only logged here, so the caller cannot tell whether the delete happened.
        try {
            QFilter filter = new QFilter("schemaid", "=", schemaId);
            LogORMHelper.delete("iep_event_fail_log", new QFilter[]{filter});
        } catch (Exception e) {
            LOGGER.error("删除方案 {} 的失败日志异常", schemaId, e);
        }
    }

    /**
     * 批量删除指定方案的失败日志
     *
     * @param schemaIds 方案ID集合
     */
    public static void deleteBySchemaIds(Collection<?> schemaIds) {
        // Null or empty input returns early rather than building an "in" filter with no values.
        if (schemaIds == null || schemaIds.isEmpty()) {
            return;
        }
        try {
            QFilter filter = new QFilter("schemaid", "in", schemaIds);
            LogORMHelper.delete("iep_event_fail_log", new QFilter[]{filter});
        } catch (Exception e) {
            LOGGER.error("批量删除方案失败日志异常, schemaIds={}", schemaIds, e);
        }
    }

    /**
     * 清理指定天数之前的事件触发方案失败日志
     *
     * @param retentionDays 保留天数，超过此天数的记录将被删除
     */
    public static void cleanExpiredLogs(int retentionDays) {
        Calendar cal = Calendar.getInstance();
        // With retentionDays 30 the cutoff is the current moment minus 30 days, and rows with
        // opdate strictly earlier are deleted; a negative value moves the cutoff into the future.
        cal.add(Calendar.DATE, -retentionDays);
        Date cutoff = cal.getTime();

        try {
            QFilter filter = new QFilter("opdate", "<", cutoff);
            int count = LogORMHelper.delete("iep_event_fail_log", new QFilter[]{filter});

            LOGGER.info("清理事件触发方案失败日志完成, 清理了超过{}天的记录, 删除{}条", retentionDays, count);
        } catch (Exception e) {
            LOGGER.error("清理事件触发方案失败日志异常", e);
        }
    }

    /**
     * 创建失败日志信息
     */
    private static void createFailLog(EventOperInfo operInfo, Date execstartdate, DynamicObject logObj, DynamicObject srcbillObj,
                                      int numberType, String msg, String mainOrg, String traceId, String entityNumber, String operation) {
        logObj.set("schemaid", operInfo.getSchemaId());
        logObj.set("schemanumber", operInfo.getSchemaNumber());
        logObj.set("schemaname", operInfo.getSchemaName());
        logObj.set("bizapp", operInfo.getAppId());
        logObj.set("bizappnumber", operInfo.getAppNumber());
        logObj.set("bizappname", operInfo.getAppName());
        logObj.set("bussiness", operInfo.getBussiness());
        logObj.set("oper", operInfo.getOper());
        // Every failure row gets execstatus "0", the same value insertSchemaErrorLog writes.
        logObj.set("execstatus", "0");
        // 仅异常详情截断
        if (null != msg && msg.length() > 500) {
            msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0, 500));
        }
        logObj.set("execdetail", msg);
        if (srcbillObj != null) {
            // 插入其他信息
            if (StringUtils.isNotBlank(mainOrg)) {
                // These keys match the columns added to the select list in batchInsertFailLog for
                // the same mainOrg.
                logObj.set("sourceorgid", srcbillObj.get(mainOrg));
                logObj.set("sourceorgnumber", srcbillObj.get(mainOrg + ".number"));
                logObj.set("sourceorgname", srcbillObj.get(mainOrg + ".name"));
            }
            if (numberType == 1) {
                logObj.set("srcbillnumber", srcbillObj.get("billno"));
            } else if (numberType == 2) {
                logObj.set("srcbillnumber", srcbillObj.get("number"));
            }
            logObj.set("srcbillid", srcbillObj.getLong("id"));
        }

        // A null start date falls back to the current time, so every row has an opdate for
        // cleanExpiredLogs to compare.
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        logObj.set("opdate", execstartdate);

        logObj.set("opdesc", operInfo.getRemark() != null ? operInfo.getRemark() : "");
        logObj.set("opname", operInfo.getOperName());
        logObj.set("username", operInfo.getCreatorName());

        // 入参和动作
        logObj.set("entitynumber", entityNumber != null ? entityNumber : "");
        logObj.set("operation", operation != null ? operation : "");
    }

    /**
     * 插入方案级别异常日志（方案配置问题，非单条业务数据问题）
     *
     * @param schemaId     方案ID
     * @param schemaNumber 方案编码
     * @param schemaName   方案名称
     * @param creatorName  创建人名称
     * @param errorMsg     错误描述
     * @param entityNumber 入参（默认空字符串）
     * @param operation    动作（默认空字符串）
     */
    public static void insertSchemaErrorLog(long schemaId, String schemaNumber, String schemaName,
                                            String creatorName, String errorMsg, String entityNumber, String operation) {
        try {
            // Exceptions anywhere in building or inserting the row are caught and logged, so a
            // failure here never reaches the caller.
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("iep_event_fail_log");
            // 方案基本信息
            logObj.set("schemaid", schemaId);
            logObj.set("schemanumber", schemaNumber != null ? schemaNumber : "");
            logObj.set("schemaname", schemaName != null ? schemaName : "");
            // 操作人信息
            logObj.set("username", creatorName != null ? creatorName : "");
            // 操作信息
            logObj.set("opname", ResManager.loadKDString("方案执行异常", "EventFailLogDao_0", "fi-iep-common"));
            logObj.set("opdesc", "");
            logObj.set("opdate", new Date());
            // 执行信息
            logObj.set("execstatus", "0");
            // 异常详情截断，避免字段溢出
            if (errorMsg != null && errorMsg.length() > 2000) {
                errorMsg = errorMsg.substring(0, 2000);
            }
            logObj.set("execdetail", errorMsg);
            // 入参和动作
            logObj.set("entitynumber", entityNumber != null ? entityNumber : "");
            logObj.set("operation", operation != null ? operation : "");
            // 业务单据字段（方案级别异常无具体单据，全部留空）
            logObj.set("sourceorgid", 0);
            logObj.set("sourceorgnumber", "");
            logObj.set("sourceorgname", "");
            logObj.set("bizapp", "");
            logObj.set("bizappnumber", "");
            logObj.set("bizappname", "");
            logObj.set("bussiness", "");
            logObj.set("oper", "");
            logObj.set("srcbillid", 0);
            logObj.set("srcbillnumber", "");
            // 持久化
            LogORMHelper.insert(Collections.singletonList(logObj));
        } catch (Exception e) {
            // 日志记录失败，不影响主流程
            LOGGER.error("插入方案级异常日志失败, schemaId={}", schemaId, e);
        }
    }

    /**
     * 根据属性名判断实体是否有该属性。
     *
     * @param type 实体类
     * @param key  属性key
     * @return 结果：true表示有，false表示没有。
     */
    private static boolean containsProperty(MainEntityType type, String key) {
        // The key must match a field name exactly as getAllFields stores it.
        return type.getAllFields().containsKey(key);
    }
}
