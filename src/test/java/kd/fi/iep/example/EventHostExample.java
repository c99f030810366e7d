/*
 * Does the host's part for the event-trigger plug-in, on the stand-in: stores what a user would
 * have configured (the executor, bills of a source and a target bill type and their links, one
 * enabled scheme with two steps), registers the event and its subscription (twice, the second call
 * finding the first one's rows), starts the daemons, hands one entity event to the event plug-in,
 * waits until the tables are settled and prints the raw rows, pending rows, fail log and messages,
 * then runs the two cleaning tasks and prints what is left.
 */
package kd.fi.iep.example;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.iep.event.EventDaemonStarter;
import kd.fi.iep.event.EventFailLogCleanTask;
import kd.fi.iep.event.IntellExceEventCleanTask;
import kd.fi.iep.event.IntellExceEventServicePlugin;
import kd.fi.iep.util.IntellExceEventHelper;

/**
 * Runnable walk-through with no assertions: it seeds rows, registers the event, fires one entity
 * event and prints what the tables and the message centre hold before and after cleaning, so its
 * output has to be read by eye.
 */
public class EventHostExample {

    /**
     * Every raw SQL statement in this class (insertRaw, count, print) goes through this "fi"
     * route, so the event tables are expected on that route.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    public static void main(String[] args) throws Exception {
        RequestContext context = RequestContext.create();
        context.setAccountId("1001");
        // User id "10" matches the bos_user saved below with id 10, who is also the scheme's
        // executor and its notified user.
        context.setUserId("10");
        System.setProperty("prop.fi.iep.event.daemon.enable", "true");

        // 用户配置：执行人、组织、源单（应付单）与目标单（付款单）及其关联关系
        DynamicObject user = save("bos_user", 10L, "number", "U010", "name", "张三", "lang", "zh_CN");
        save("bos_org", 100L, "number", "ORG01", "name", "华南公司");
        // Saved with id 0 and passed whole as the scheme's srcbussiness; its number "demo_srcbill"
        // is the same entity number the event below carries.
        DynamicObject srcType = save("bos_entityobject", 0L, "number", "demo_srcbill", "name", "应付单");
        save("demo_srcbill", 1001L, "billno", "AP-1001", "org", 100L);
        save("demo_srcbill", 1002L, "billno", "AP-1002", "org", 100L);
        save("demo_tarbill", 2001L, "billno", "PAY-2001", "org", 100L);
        save("demo_tarbill", 2002L, "billno", "PAY-2002", "org", 100L);
        // Links pair source ids with target ids: 1001→2001 and 1002→2002, plus a third link from
        // 1002 to 2003, an id for which no demo_tarbill row was saved.
        link(1001L, 2001L);
        link(1002L, 2002L);
        // 2003 已被删除，关联记录仍在
        link(1002L, 2003L);

        // 方案：应付单审核后，下游付款单提交，再审核（付款单未声明审核操作，第二步会失败）
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("iep_eventexecschema");
        schema.set("number", "EVT-001");
        schema.set("name", "应付审核后付款");
        schema.set("enable", "1");
        schema.set("srcbussiness", srcType);
        // "audit" matches the operation of the registered event and of the EntityEvent handed in,
        // which is what ties this scheme to that event.
        schema.set("srcoper", "audit");
        schema.set("executor", user);
        schema.set("notificationtypes", "notice");
        // Both outcomes are listed in one comma-separated string, so messages for success and for
        // failure can show up in the printout.
        schema.set("notificationconditions", "success,fail");
        schema.getDynamicObjectCollection("notificationusers").addNew().set("fbasedataid", user);
        // Steps get explicit seq values 1 and 2; step() fixes the bill type to demo_tarbill, so
        // only the operation and the relation type differ between them.
        step(schema, 1, "submit", "downStream");
        step(schema, 2, "audit", "self");
        // Saved only after both entries and the notification user are added, since they are built
        // on the unsaved object.
        SaveServiceHelper.save(new DynamicObject[]{schema});

        // 已处理 10 天的 raw 行、卡在 processing 25 小时的 raw 行、40 天前的失败日志
        insertRaw(1L, "[1001]", "done", 10 * 24);
        // Both raw rows name bill 1001, and row 2 starts as 'processing', so the wait loop below
        // counts it until something changes its status or the deadline passes.
        insertRaw(2L, "[1001]", "processing", 25);
        DynamicObject oldLog = BusinessDataServiceHelper.newDynamicObject("iep_event_fail_log");
        // The 40L makes the product long: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which would
        // overflow int (max 2,147,483,647).
        oldLog.set("opdate", new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        oldLog.set("execdetail", "旧日志");
        SaveServiceHelper.save(new DynamicObject[]{oldLog});

        // 事件注册：第二次调用找到第一次写入的事件与订阅
        for (int i = 1; i <= 2; i++) {
            long eventId = IntellExceEventHelper.ensureEventDefinition("demo_srcbill", "audit", "iep", "应付单", "审核");
            long subId = IntellExceEventHelper.ensureEventSubscription(eventId, "demo_srcbill", "audit", "iep", "应付单", "审核");
            System.out.println("第" + i + "次注册: 事件ID=" + eventId + " 订阅ID=" + subId);
        }

        // Started before the event is handed in; nothing else in this method moves rows out of
        // 'pending' or 'processing', so without the daemons the wait loop would only end at its
        // deadline.
        new EventDaemonStarter().start();
        Object answer = new IntellExceEventServicePlugin().handleEvent(
                new EntityEvent("demo_srcbill", "audit", Arrays.asList("1001", "1002", "9999", "abc")));
        System.out.println("handleEvent 返回: " + answer);

        // 30,000 ms deadline with 100 ms sleeps gives at most about 300 polls; the loop ends as
        // soon as neither table has a 'pending' or 'processing' row, or at the deadline, whichever
        // comes first.
        long deadline = System.currentTimeMillis() + 30000;
        while (count("t_iep_event_raw") + count("t_iep_event_pending") > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        print("t_iep_event_raw 行", "SELECT fid, fsrcids_tag, fstatus FROM t_iep_event_raw ORDER BY fid");
        print("t_iep_event_pending 行", "SELECT fschemaid, fbussiness, foper, fmatchedids_tag, fexecutorid, fstatus FROM t_iep_event_pending");
        System.out.println("== 失败日志 ==");
        for (DynamicObject row : failLogs()) {
            System.out.println(row);
        }
        System.out.println("== 已发送消息 ==");
        for (MessageInfo message : MessageCenterServiceHelper.getSentMessages()) {
            System.out.println("接收人=" + message.getUserIds() + " 渠道=" + message.getNotifyType()
                    + " 发送人=" + message.getSenderId() + " 内容=" + message.getContent());
        }

        // The fail-log task runs first, then the raw-row task, each with the current thread's
        // context and an empty parameter map; the prints after them show which of the seeded old
        // rows (the 40-day log, the 10-day and 25-hour raw rows) were removed.
        new EventFailLogCleanTask().execute(RequestContext.get(), new HashMap<>());
        new IntellExceEventCleanTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("== 清理后 ==");
        print("t_iep_event_raw 行", "SELECT fid, fstatus FROM t_iep_event_raw ORDER BY fid");
        System.out.println("失败日志行数: " + failLogs().size());
    }

    /**
     * Package-visible so GlFormUtilExample can import it statically. The values come as name/value
     * pairs: an odd count throws ArrayIndexOutOfBoundsException at values[i + 1]. The id is set
     * first, so an "id" pair would overwrite it. Example: save("bos_org", 100L, "number", "ORG01",
     * "name", "华南公司") sets id 100, number and name, and returns the first element of the saved
     * array.
     */
    static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /**
     * Every link is saved with id 0 and a fixed pair of bill types, demo_srcbill to demo_tarbill;
     * only the two bill ids vary.
     */
    private static void link(long srcId, long targetId) {
        save("botp_billlink", 0L, "sbillentity", "demo_srcbill", "sbillid", srcId, "tbillentity", "demo_tarbill", "tbillid", targetId);
    }

    /**
     * Only adds an entry to the unsaved schema; the caller has to save the schema afterwards for
     * the step to be stored.
     */
    private static void step(DynamicObject schema, int seq, String oper, String relationType) {
        DynamicObject entry = schema.getDynamicObjectCollection("operationentry").addNew();
        entry.set("seq", seq);
        entry.set("bussiness", "demo_tarbill");
        entry.set("oper", oper);
        entry.set("relationtype", relationType);
    }

    private static void insertRaw(long id, String ids, String status, int hoursAgo) {
        DB.execute(FI, "INSERT INTO t_iep_event_raw (fid, fentitynumber, foperation, fsrcids_tag, fstatus, fcreatetime) VALUES (?, 'demo_srcbill', 'audit', ?, ?, ?)",
                new Object[]{id, ids, status, new Date(System.currentTimeMillis() - hoursAgo * 3600L * 1000)});
    }

    /**
     * The table name is concatenated into the SQL, so this is only fed the two fixed table names
     * above. The count covers just 'pending' and 'processing' rows, and reads the one result row
     * by index 0.
     */
    private static long count(String table) {
        try (DataSet ds = DB.queryDataSet("count", FI, "SELECT COUNT(*) FROM " + table + " WHERE fstatus IN ('pending', 'processing')", null)) {
            return ds.next().getLong(0);
        }
    }

    private static void print(String title, String sql) {
        System.out.println("== " + title + " ==");
        try (DataSet ds = DB.queryDataSet("print", FI, sql, null)) {
            for (Row row : ds) {
                System.out.println(row);
            }
        }
    }

    /**
     * A null filter returns every fail-log row; the selected fields are passed as one
     * comma-separated string.
     */
    private static DynamicObjectCollection failLogs() {
        return QueryServiceHelper.query("iep_event_fail_log",
                "schemanumber,srcbillnumber,sourceorgnumber,bussiness,oper,opname,username,execdetail,opdate", null);
    }
}
