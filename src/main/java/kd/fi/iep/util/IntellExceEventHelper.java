/*
 * Makes sure that an operation on a source entity has an enabled event definition in the wfs event
 * tables and an enabled subscription that runs the IEP plugin class, and writes the rows by direct
 * SQL when they are missing. A caller first calls ensureEventDefinition, which either reuses and
 * repairs the first matching event or inserts the event, its language row and a bill-number
 * parameter entry, and it returns the event id. That id then goes to ensureEventSubscription,
 * which reuses a matching subscription or inserts one with its language row. Every write runs in
 * its own new transaction on the wfs route. Each create step clears that table's entity cache
 * afterwards, so later queries see the new row.
 */
package kd.fi.iep.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 智能核算事件辅助工具
 *
 * <p><b>功能</b>：自动确保单据事件注册的事件定义和事件订阅存在且启用。</p>
 *
 * <p><b>说明</b>：直接调用平台 DB 层 API 完成事件注册，不经过业务组件内部方法。</p>
 *
 */
public class IntellExceEventHelper {

    private static final Log LOGGER = LogFactory.getLog(IntellExceEventHelper.class);

    /** 事件订阅执行插件应用ID（固定为 iep） */
    private static final String IEP_APP_ID = "iep";

    /** 私有构造，禁止实例化 */
    private IntellExceEventHelper() {
    }

    /**
     * 构建事件编码：格式 {srcBussinessKey}.{operationKey}
     *
     * <p>示例：{@code ap_billregister3.bizoperate}</p>
     *
     * @param srcBussinessKey 源业务实体编码
     * @param operationKey    操作编码
     * @return 事件编码字符串
     */
    public static String buildEventCode(String srcBussinessKey, String operationKey) {
        // Joins the two values with one dot and checks nothing, so a null key becomes the text
        // "null". For example ap_billregister3 and bizoperate give ap_billregister3.bizoperate,
        // which is stored as the event fnumber and as the subscription feventnumber.
        return srcBussinessKey + "." + operationKey;
    }

    /**
     * 构建订阅编码：格式 {srcBussinessKey}.{operationKey}.executePlugin_IEP
     *
     * <p>示例：{@code ap_billregister3.bizoperate.executePlugin_IEP}</p>
     *
     * @param srcBussinessKey 源业务实体编码
     * @param operationKey    操作编码
     * @return 订阅编码字符串
     */
    public static String buildSubscriptionCode(String srcBussinessKey, String operationKey) {
        // Returns the full code with no length limit. createEventSubscription builds the same text
        // itself and cuts it to 50 characters, so for long keys the stored fnumber can differ from
        // this result.
        return srcBussinessKey + "." + operationKey + ".executePlugin_IEP";
    }

    // ===================== 公共入口 =====================

    /**
     * 确保事件定义存在且为启用状态，不存在则自动创建
     *
     * <p>查询条件：type=cosmic + entity + opernumber</p>
     * <ul>
     *   <li>不存在 → 创建事件定义</li>
     *   <li>存在但 status=0（禁用）→ 更新为启用</li>
     *   <li>存在但 passoperparam=false → 更新为true</li>
     *   <li>存在且 status=1 → 跳过创建</li>
     * </ul>
     *
     * @param srcBussinessKey 源业务实体编码
     * @param operationKey    操作编码
     * @param srcAppId        源应用ID
     * @param entityName      实体显示名称
     * @param operationName   操作显示名称
     * @return 事件ID（evt_event.fid）
     */
    public static long ensureEventDefinition(String srcBussinessKey, String operationKey,
                                             String srcAppId, String entityName, String operationName) {
        // The lookup keys are the event type, the entity number and the operation number. The
        // event code is not part of the filter, so a matching event may carry any fnumber.
        QFilter q = new QFilter("type", "=", "cosmic");
        q.and(new QFilter("entity.number", "=", srcBussinessKey));
        q.and(new QFilter("opernumber", "=", operationKey));
        // Because config.confignumber is selected, the result may hold one row per parameter entry
        // of the same event; ensureEventConfig later scans all of those rows.
        DynamicObjectCollection events = QueryServiceHelper.query(
                "evt_event", "id,status,passoperparam,config.confignumber", q.toArray());

        String eventCode = buildEventCode(srcBussinessKey, operationKey);
        // The display name joins the entity and operation names with a dot; for example Payable
        // and Submit give Payable.Submit.
        String eventName = entityName + "." + operationName;

        // When several events match, only the first row's id, status and passoperparam are used.
        if (events != null && !events.isEmpty()) {
            long eventId = events.get(0).getLong("id");
            String status = events.get(0).getString("status");
            String passoperparam = events.get(0).getString("passoperparam");
            // Both values are read as text. A status of "0", or a flag reading false in any letter
            // case, triggers one update that sets both fields to enabled, so either problem alone
            // repairs both. Other values, null included, leave the row as it is.
            if ("0".equals(status) || "false".equalsIgnoreCase(passoperparam)) {
                // 存在但禁用或参数未开启，启用
                enableEventDefinition(eventId);
            }
            // 补充缺失的单据编号参数
            ensureEventConfig(eventId, srcBussinessKey, events);
            // The existing id is returned even if ensureEventConfig failed to insert its entry,
            // because that method logs the error without rethrowing it.
            return eventId;
        }
        // 不存在，创建新事件定义
        return createEventDefinition(srcBussinessKey, operationKey, srcAppId,
                eventCode, eventName, operationName);
    }

    /**
     * 确保事件订阅存在且为启用状态，不存在则自动创建
     *
     * <p>查询条件：evt_subscription WHERE event={eventId} AND (service=904236026388547584 OR servicenumber='executePlugin')</p>
     * <ul>
     *   <li>存在且 serviceconfig 的插件类名匹配 → 跳过创建，禁用则启用</li>
     *   <li>不存在或插件类名不匹配 → 创建事件订阅</li>
     * </ul>
     *
     * @param eventId         事件ID
     * @param srcBussinessKey 源业务实体编码
     * @param operationKey    操作编码
     * @param srcAppId        源应用ID
     * @param entityName      实体显示名称
     * @param operationName   操作显示名称
     * @return 订阅ID（evt_subscription.fid）
     */
    public static long ensureEventSubscription(long eventId, String srcBussinessKey,
                                               String operationKey, String srcAppId,
                                               String entityName, String operationName) {
        // Matches this event's subscriptions whose service is either the fixed service id or the
        // service number executePlugin, so rows set up either way are found.
        QFilter q = new QFilter("event", "=", eventId);
        QFilter q1 = new QFilter("service", "=", EXECUTE_PLUGIN_SERVICE_ID);
        q1.or(new QFilter("servicenumber", "=", "executePlugin"));
        q.and(q1);
        DynamicObjectCollection subs = QueryServiceHelper.query(
                "evt_subscription", "id,serviceconfig,status", q.toArray());
        // Only a subscription whose serviceconfig names the IEP plugin class counts. Other
        // executePlugin subscriptions on the same event are ignored and left unchanged.
        if (subs != null && !subs.isEmpty()) {
            // 遍历所有订阅，校验插件类名是否匹配
            for (DynamicObject sub : subs) {
                String config = sub.getString("serviceconfig");
                if (isIepSubscription(config)) {
                    // 插件类名正确，检查状态
                    long subId = sub.getLong("id");
                    String subStatus = sub.getString("status");
                    // 如果订阅存在但禁用，启用
                    if ("0".equals(subStatus)) {
                        enableEventSubscription(subId);
                    }
                    // The first matching subscription wins. It is enabled only when its status is
                    // the text "0", and its id is returned without any further check of its
                    // config.
                    return subId;
                }
            }
        }
        // 不存在或插件类名不匹配，创建新订阅
        String eventCode = buildEventCode(srcBussinessKey, operationKey);
        String eventName = entityName + "." + operationName;
        // Reached when there are no rows or none of them carries the IEP class, so the new
        // subscription is added beside any existing non-IEP ones.
        return createEventSubscription(eventId, eventCode, eventName, srcAppId);
    }

    // ===================== 创建逻辑 =====================

    /**
     * 创建事件定义（直接执行 DB 插入，条目预设好）
     *
     * @param srcBussinessKey 源业务实体编码
     * @param operationKey    操作编码
     * @param srcAppId        源应用ID
     * @param eventCode       事件编码
     * @param eventName       事件显示名称
     * @param operationName   操作显示名称
     * @return 事件ID
     */
    private static long createEventDefinition(String srcBussinessKey, String operationKey,
                                              String srcAppId, String eventCode,
                                              String eventName, String operationName) {
        // 1. 生成事件主表ID
        long eventId = DBServiceHelper.genLongIds("wfs", "t_evt_event", 1)[0];

        // Creator and modifier both come from the current request context, and one timestamp fills
        // both the creation date and the modification date.
        Object userId = RequestContext.get().getCurrUserId();
        Object now = TimeServiceHelper.now();

        // 2. 准备事件主表数据
        Object[] eventObj = new Object[19];
        // The array positions must match the column list of insertEvent below one to one; adding
        // or reordering a column means changing both together.
        eventObj[0] = userId;            // fcreater
        eventObj[1] = userId;            // fmodifier
        eventObj[2] = srcAppId;          // fsource
        eventObj[3] = srcBussinessKey;   // fentity
        eventObj[4] = 0;                 // fispreinsdata = 0
        eventObj[5] = 1;                 // fismodified = 1
        // New events are created already enabled, with the parameter flag set, so a later
        // ensureEventDefinition call finds nothing to repair.
        eventObj[6] = 1;                 // fstatus = 1 (启用)
        eventObj[7] = eventCode;         // fnumber
        eventObj[8] = "operate";         // fscene
        eventObj[9] = now;               // fcreatedate
        eventObj[10] = now;              // fmodifydate
        eventObj[11] = operationKey;     // fopernumber
        eventObj[12] = operationName;    // foperation
        eventObj[13] = "cosmic";         // ftype
        eventObj[14] = eventId;          // FId
        eventObj[15] = "";               // fdescription
        eventObj[16] = eventCode;        // fnumberview
        eventObj[17] = eventName;        // fname
        eventObj[18] = "1";              // fpassoperparam = 1

        // 3. 准备多语言表数据
        String fpkId = DBServiceHelper.genStringId();
        // The language row is keyed by a freshly generated string id and takes the current
        // language tag as its locale.
        Object[] eventLObj = new Object[5];
        eventLObj[0] = eventId;          // FId
        eventLObj[1] = "";               // fdescription
        eventLObj[2] = eventName;        // fname
        eventLObj[3] = Lang.get().getLangTag(); // FLocaleId
        eventLObj[4] = fpkId;            // Fpkid

        // 4. 准备事件参数条目数据（单据编号）
        String billNoField = getBillNoField(srcBussinessKey);
        // The bill-number field and its display name come from entity metadata. Lookup falls back
        // to billno, or to the field name, so creation never stops for metadata reasons.
        String billNoName = getBillNoFieldName(srcBussinessKey, billNoField);
        // The parameter entry draws its id from its own sequence, separate from the one used for
        // the event id.
        long entryId = DBServiceHelper.genLongIds("wfs", "t_evt_eventconfig", 1)[0];
        Object[] eventEntryObj = new Object[8];
        eventEntryObj[0] = entryId;                  // fentryid
        eventEntryObj[1] = eventId;                  // fid
        eventEntryObj[2] = billNoField;              // fconfignumber（如 ap_billno）
        // ensureEventConfig writes the same type-descriptor JSON and the same flags, so both paths
        // produce identical parameter entries.
        eventEntryObj[3] = "{\"description\":\"return：String\",\"type\":\"String\",\"ismulti\":false}"; // fconfigtype
        eventEntryObj[4] = billNoName;               // fconfigname（多语言文本）
        eventEntryObj[5] = "String";                 // fconfigdescription（类型描述）
        eventEntryObj[6] = "0";                      // fiscustom
        eventEntryObj[7] = "1";                      // fistransfer

        // 5. 独立事务执行 DB 插入
        TXHandle txHandle = TX.requiresNew();
        // All three inserts share one new transaction. A failure in any of them rolls back the
        // others, so no event is left without its language row or parameter entry.
        try {
            // 插入事件主表
            String insertEvent = "INSERT INTO t_evt_event("
                    + "fcreater,fmodifier,fsource,fentity,fispreinsdata,fismodified,fstatus,fnumber,fscene,fcreatedate,fmodifydate,fopernumber,foperation,ftype,FId,fdescription,fnumberview,fname,fpassoperparam) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            DB.execute(WFS_ROUTE, insertEvent, eventObj);
            // 插入事件多语言表
            String insertEventL = "INSERT INTO t_evt_event_L(FId,fdescription,fname,FLocaleId,Fpkid) VALUES (?,?,?,?,?)";
            DB.execute(WFS_ROUTE, insertEventL, eventLObj);
            // 插入单据编号参数条目
            String insertEventEntry = "INSERT INTO t_evt_eventconfig("
                    + "fentryid,fid,fconfignumber,fconfigtype,fconfigname,fconfigdescription,fiscustom,fistransfer) "
                    + "VALUES (?,?,?,?,?,?,?,?)";
            DB.execute(WFS_ROUTE, insertEventEntry, eventEntryObj);
        } catch (Exception ex) {
            // The transaction is marked for rollback before the finally block closes it. The
            // exception is then rethrown unchecked, so the caller gets no id.
            txHandle.markRollback();
            LOGGER.error("IntellExceEventHelper: 创建事件定义失败: {}", ex.getMessage(), ex);
            throw new RuntimeException(ex);
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

        LOGGER.info("IntellExceEventHelper: 创建事件定义成功, eventId={}, code={}", eventId, eventCode);

        // 清除事件表缓存，确保后续查询能读到新插入的数据
        new DataEntityCacheManager("t_evt_event").removeByDt();

        // The id is returned only after the inserts are done and the event cache has been cleared.
        return eventId;
    }

    /**
     * 将事件定义设置为启用状态
     *
     * @param eventId 事件ID
     */
    private static void enableEventDefinition(long eventId) {
        // The update runs in its own transaction, so it commits separately from any transaction
        // the caller holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Both fields are forced to enabled in one statement, whichever of them caused the
            // call.
            String sql = "UPDATE t_evt_event SET fstatus='1',fpassoperparam='1' WHERE fid=?";
            DB.execute(WFS_ROUTE, sql, new Object[]{eventId});
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("IntellExceEventHelper: 启用事件定义失败, eventId={}: {}", eventId, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
        LOGGER.info("IntellExceEventHelper: 启用事件定义, eventId={}", eventId);
    }

    /**
     * 确保事件参数中包含单据编号字段
     *
     * <p>查事件config判断是否已经存在对应的单据编号字段，不存在则补充添加</p>
     *
     * @param eventId         事件ID
     * @param srcBussinessKey 源业务实体编码（用于获取单据编号字段名）
     * @param events          已查询的事件数据集合（含config子表信息）
     */
    private static void ensureEventConfig(long eventId, String srcBussinessKey,
                                          DynamicObjectCollection events) {
        // The field is worked out again from metadata rather than passed in, so it is the same
        // field createEventDefinition would use for this entity.
        String billNoField = getBillNoField(srcBussinessKey);
        // 检查是否已存在该单据编号参数
        boolean existBillNo = false;
        for (DynamicObject event : events) {
            // Rows belonging to other matching events are skipped, so only the entries of the
            // event chosen by the caller count.
            if (event.getLong("id") != eventId) {
                continue;
            }
            // A row for an event with no parameter entries gives a null number, which never equals
            // the field name, so in that case an entry is added.
            String configNumber = event.getString("config.confignumber");
            if (billNoField.equals(configNumber)) {
                existBillNo = true;
                break;
            }
        }
        // If any row already holds the field, the method returns without writing anything.
        if (!existBillNo) {
            String billNoName = getBillNoFieldName(srcBussinessKey, billNoField);
            long entryId = DBServiceHelper.genLongIds("wfs", "t_evt_eventconfig", 1)[0];
            Object[] entryObj = new Object[]{
                    entryId,                                                                  // fentryid
                    eventId,                                                                  // fid
                    billNoField,                                                              // fconfignumber
                    "{\"description\":\"return：String\",\"type\":\"String\",\"ismulti\":false}", // fconfigtype
                    billNoName,                                                               // fconfigname
                    "String",                                                                 // fconfigdescription
                    "0",                                                                      // fiscustom
                    "1"                                                                       // fistransfer
            };
            TXHandle txHandle = TX.requiresNew();
            try {
                String sql = "INSERT INTO t_evt_eventconfig("
                        + "fentryid,fid,fconfignumber,fconfigtype,fconfigname,fconfigdescription,fiscustom,fistransfer) "
                        + "VALUES (?,?,?,?,?,?,?,?)";
                DB.execute(WFS_ROUTE, sql, entryObj);
            } catch (Exception ex) {
                // Unlike the other writers, a failure here is only rolled back and logged, not
                // rethrown, so the event id is still returned to the caller.
                txHandle.markRollback();
                LOGGER.error("IntellExceEventHelper: 补充事件配置失败, eventId={}: {}", eventId, ex.getMessage(), ex);
            } finally {
                if (txHandle != null) {
                    txHandle.close();
                }
            }
        }
    }

    /**
     * 创建事件订阅（直接执行 DB 插入）
     *
     * @param eventId         事件ID
     * @param eventCode       事件编码
     * @param eventName       事件显示名称
     * @param srcAppId        源应用ID
     * @return 订阅ID
     */
    private static long createEventSubscription(long eventId, String eventCode, String eventName, String srcAppId) {
        // 1. 生成订阅ID
        long subId = DBServiceHelper.genLongIds("wfs", "t_evt_subscription", 1)[0];

        Object userId = RequestContext.get().getCurrUserId();
        Object now = TimeServiceHelper.now();

        // 2. 构建订阅编码和名称
        String subCode = eventCode + ".executePlugin_IEP";
        // The code keeps only its first 50 characters. For example, a 40-character event code plus
        // the 18-character suffix makes 58 characters, and the first 50 are stored; the success
        // log below prints this shortened value.
        if (subCode.length() > 50) {
            subCode = subCode.substring(0, 50);
        }
        // The localized template's %1$s is filled with the event name; with the default text,
        // Payable.Submit becomes Payable.Submit.执行插件_智能核算.
        String subName = ResManager.loadKDString(
                "%1$s.执行插件_智能核算", "IntellExceEventHelper_0", "fi-iep-common");
        subName = String.format(subName, eventName);

        // 3. 构建serviceconfig JSON
        String serviceConfig = buildServiceConfig();

        // 4. 构建eventsplitconfig
        String eventSplitConfig = "{\"splittype\":\"billid\",\"splitsize\":\"\"}";

        // 5. 准备订阅主表数据
        Object[] subObj = new Object[28];
        // The positions follow the column list in insertSub, where fmodifier comes before
        // fcreater, the reverse of the event insert. Both hold the current user, so swapping them
        // changes nothing.
        subObj[0] = userId;                                  // fmodifier
        subObj[1] = userId;                                  // fcreater
        // The row stores both the fixed service id and the service number executePlugin, so
        // ensureEventSubscription's filter finds it through either field. The serviceconfig placed
        // at position 23 carries the plugin class that isIepSubscription checks.
        subObj[2] = EXECUTE_PLUGIN_SERVICE_ID;               // fservice（long类型）
        subObj[3] = eventId;                                 // fevent（long类型）
        subObj[4] = 1;                                       // fismodified = 1
        subObj[5] = 0;                                       // fispreinsdata = 0
        subObj[6] = "";                                      // fexecutor
        subObj[7] = "";                                      // fexecutorvalue
        subObj[8] = 1;                                       // fstatus = 1 (启用)
        subObj[9] = "";                                      // ferrornotify
        subObj[10] = "";                                     // fnotifytext
        subObj[11] = "executePlugin";                        // fservicenumber
        subObj[12] = eventCode;                              // feventnumber
        subObj[13] = "";                                     // ftimingstrategy
        subObj[14] = 0;                                      // fsequence
        subObj[15] = now;                                    // fmodifydate
        subObj[16] = now;                                    // fcreatedate
        subObj[17] = "ignore";                               // ferrorstrategy
        subObj[18] = "";                                     // fcondition
        subObj[19] = "";                                     // fexpression
        subObj[20] = 1;                                      // fisconcurrent = 1
        subObj[21] = subName;                                // fname
        subObj[22] = subCode;                                // fnumber
        subObj[23] = serviceConfig;                          // fserviceconfig
        subObj[24] = subId;                                  // FId
        subObj[25] = IEP_APP_ID;                             // fappid
        subObj[26] = eventSplitConfig;                       // feventsplitconfig
        subObj[27] = 1;                                      // fexecutionstrategy = 1

        // 6. 准备多语言表数据
        String fpkSubId = DBServiceHelper.genStringId();
        // The subscription language row has four columns, with no description. Its locale is taken
        // from the Lang enum name.
        Object[] subLObj = new Object[4];
        subLObj[0] = subId;          // FId
        subLObj[1] = subName;        // fname
        subLObj[2] = Lang.get().name(); // FLocaleId
        subLObj[3] = fpkSubId;       // Fpkid

        // 7. 独立事务执行
        TXHandle txHandle = TX.requiresNew();
        try {
            // 插入订阅主表
            String insertSub = "INSERT INTO t_evt_subscription("
                    + "fmodifier,fcreater,fservice,fevent,fismodified,fispreinsdata,fexecutor,fexecutorvalue,fstatus,ferrornotify,fnotifytext,fservicenumber,feventnumber,ftimingstrategy,fsequence,fmodifydate,fcreatedate,ferrorstrategy,fcondition,fexpression,fisconcurrent,fname,fnumber,fserviceconfig,FId,fappid,feventsplitconfig,fexecutionstrategy) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Both subscription inserts share one new transaction. Any failure rolls them back and
            // is rethrown unchecked.
            DB.execute(WFS_ROUTE, insertSub, subObj);
            // 插入订阅多语言表
            String insertSubL = "INSERT INTO t_evt_subscription_L(FId,fname,FLocaleId,Fpkid) VALUES (?,?,?,?)";
            DB.execute(WFS_ROUTE, insertSubL, subLObj);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("IntellExceEventHelper: 创建事件订阅失败: {}", ex.getMessage(), ex);
            throw new RuntimeException(ex);
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

        LOGGER.info("IntellExceEventHelper: 创建事件订阅成功, subId={}, code={}", subId, subCode);

        // 清除订阅表缓存，确保后续查询能读到新插入的数据
        new DataEntityCacheManager("t_evt_subscription").removeByDt();

        // The id is returned only after both inserts are done and the subscription cache has been
        // cleared.
        return subId;
    }

    /**
     * 将事件订阅设置为启用状态
     *
     * @param subId 订阅ID
     */
    private static void enableEventSubscription(long subId) {
        TXHandle txHandle = TX.requiresNew();
        try {
            // Only the status changes. The caller has already confirmed that serviceconfig names
            // the IEP class, so nothing else needs touching.
            String sql = "UPDATE t_evt_subscription SET fstatus='1' WHERE fid=?";
            DB.execute(WFS_ROUTE, sql, new Object[]{subId});
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("IntellExceEventHelper: 启用事件订阅失败, subId={}: {}", subId, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
        LOGGER.info("IntellExceEventHelper: 启用事件订阅, subId={}", subId);
    }

    // ===================== 辅助方法 =====================

    /**
     * 判断 serviceconfig 是否为智能核算插件的订阅
     *
     * @param serviceConfig serviceconfig JSON 字符串
     * @return 是否为属于智能核算插件的订阅
     */
    private static boolean isIepSubscription(String serviceConfig) {
        // A null or empty config counts as not IEP, so such subscriptions are never reused.
        if (serviceConfig == null || serviceConfig.isEmpty()) {
            return false;
        }
        try {
            // The JSON is read as a plain map and only its top-level class key is compared. The
            // nested value string written by buildServiceConfig is not parsed.
            Map<?, ?> map = SerializationUtils.fromJsonString(serviceConfig, Map.class);
            return map != null && IEP_PLUGIN_CLASS.equals(map.get("class"));
        } catch (Exception ex) {
            // Malformed JSON, or JSON that is not an object, ends in false, so the caller creates
            // a new subscription instead of failing.
            return false;
        }
    }

    /**
     * 构建 serviceconfig JSON
     *
     * @return serviceconfig JSON字符串
     */
    private static String buildServiceConfig() {
        // 内层 value：插件基本信息
        JSONObject inner = new JSONObject(true);
        // The inner object repeats the app id and the plugin class; it is later stored as
        // serialized text inside the outer config.
        inner.put("appid", IEP_APP_ID);
        inner.put("class", IEP_PLUGIN_CLASS);
        inner.put("operateparamsconf", "");

        // 外层 serviceconfig：类型为 class
        JSONObject config = new JSONObject(true);
        config.put("scriptid", "");
        config.put("appid", IEP_APP_ID);
        config.put("type", "class");
        config.put("class", IEP_PLUGIN_CLASS);
        // The value is the inner object serialized to a string, so the stored config holds JSON
        // text in this key rather than a nested object.
        config.put("value", SerializationUtils.toJsonString(inner));
        config.put("operateparamsconf", "");

        // The top-level class key written here is the one isIepSubscription reads back to
        // recognise the subscription as IEP.
        return SerializationUtils.toJsonString(config);
    }

    /**
     * 获取单据编号字段名
     *
     * <p>通过实体元数据判断实体是否为单据实体，如果是则返回其定义的编号字段，否则默认billno。</p>
     *
     * @param entityNumber 实体编码
     * @return 单据编号字段名
     */
    private static String getBillNoField(String entityNumber) {
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // A non-bill entity type falls back to billno. A null type takes this branch as well,
            // since instanceof is false for null.
            if (!(mainType instanceof BillEntityType)) {
                return "billno";
            }
            BillEntityType entityType = (BillEntityType) mainType;
            // For a bill type, whatever number field its metadata declares is returned.
            return entityType.getBillNo();
        } catch (Exception ex) {
            LOGGER.warn("IntellExceEventHelper: 获取单据编号字段失败, entity={}", entityNumber);
            // Lookup errors are logged without the exception and reduced to billno, so callers
            // always get a field name.
            return "billno";
        }
    }

    /**
     * 获取单据编号字段的显示名称
     *
     * <p>通过实体元数据获取字段的 DisplayName，用于填充 t_evt_eventconfig.fconfigname</p>
     *
     * @param entityNumber 实体编码
     * @param billNoField  单据编号字段名
     * @return 单据编号字段显示名称，获取失败返回字段名
     */
    private static String getBillNoFieldName(String entityNumber, String billNoField) {
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // With no entity type, or with no such property, the field name itself serves as the
            // display name written to fconfigname.
            if (mainType == null) {
                return billNoField;
            }
            DynamicProperty prop = mainType.getProperty(billNoField);
            if (prop == null) {
                return billNoField;
            }
            // The display name is converted to a plain string for the single fconfigname column.
            // Any exception, including one from a null display name, is caught below and falls
            // back to the field name.
            return prop.getDisplayName().toString();
        } catch (Exception ex) {
            LOGGER.warn("IntellExceEventHelper: 获取单据编号字段名称失败, entity={}", entityNumber);
            return billNoField;
        }
    }

    // ===================== 常量定义 =====================

    /** wfs数据库路由 */
    private static final DBRoute WFS_ROUTE = DBRoute.of("wfs");

    /** 公共事件 - 事件订阅执行插件服务ID */
    private static final long EXECUTE_PLUGIN_SERVICE_ID = 904236026388547584L;

    /** 智能核算事件服务插件类名 */
    private static final String IEP_PLUGIN_CLASS = "kd.fi.iep.event.IntellExceEventServicePlugin";

}
