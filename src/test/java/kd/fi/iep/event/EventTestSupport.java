/*
 * Test helper: binds a request context, clears the event tables and the stored test entities,
 * stores bills, links and schemes, fires entity events through the plug-in and waits until the
 * daemons have settled.
 */
package kd.fi.iep.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Static helpers shared by the event tests. Rows go into the event tables by SQL, entities go
 * through the service helpers, and events enter through IntellExceEventServicePlugin.
 */
public class EventTestSupport {

    /**
     * The route that the raw and pending event tables are read and written through.
     */
    static final DBRoute FI = DBRoute.of("fi");
    /**
     * Milliseconds in a long, so products such as 31 × 24 × HOUR stay in long arithmetic.
     */
    static final long HOUR = 3600L * 1000;

    /**
     * Static, so a single start covers every test class in the same JVM.
     */
    private static boolean started;

    /** Binds a context and clears the event tables, schemes, fail logs, bills and links. */
    static void reset() {
        // A request context must be bound before any database or service call below.
        RequestContext.create().setAccountId("1001");
        // The two event tables are emptied by SQL, the entities through DeleteServiceHelper.
        DB.execute(FI, "DELETE FROM t_iep_event_raw", null);
        DB.execute(FI, "DELETE FROM t_iep_event_pending", null);
        for (String entity : new String[]{"iep_eventexecschema", "iep_event_fail_log", "demo_srcbill", "demo_tarbill", "botp_billlink"}) {
            DeleteServiceHelper.delete(entity, new QFilter[0]);
        }
        // Reference rows saved again on every reset: user 10 is the executor and recipient, org
        // 100 is the org of the bills, and entity object 1 is the source business of the schemes.
        save("bos_user", 10L, "name", "张三", "lang", "en_US");
        save("bos_org", 100L, "number", "ORG01", "name", "华南公司");
        save("bos_entityobject", 1L, "number", "demo_srcbill");
    }

    /** Starts the daemons through EventDaemonStarter, once per run. */
    static synchronized void startDaemons() {
        // Later calls do nothing, so the enable property stays true and the daemons keep running
        // across tests.
        if (!started) {
            System.setProperty("prop.fi.iep.event.daemon.enable", "true");
            new EventDaemonStarter().start();
            started = true;
        }
    }

    /**
     * values holds name and value pairs. An odd count throws on values[i + 1]. Returns the saved
     * object, so callers can add entry rows and save it again.
     */
    public static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    static void bills(String entity, long... ids) {
        for (long id : ids) {
            save(entity, id, "billno", "NO-" + id, "org", 100L);
        }
    }

    static void link(long srcId, long targetId) {
        save("botp_billlink", 0L, "sbillentity", "demo_srcbill", "sbillid", srcId, "tbillentity", "demo_tarbill", "tbillid", targetId);
    }

    /** An enabled scheme on demo_srcbill.audit run by user 10, not yet saved. */
    static DynamicObject schema(String number) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("iep_eventexecschema");
        schema.set("number", number);
        schema.set("name", "方案" + number);
        schema.set("enable", "1");
        // Points to entity object 1, saved in reset as demo_srcbill.
        schema.set("srcbussiness", 1L);
        schema.set("srcoper", "audit");
        schema.set("executor", 10L);
        return schema;
    }

    static DynamicObject step(DynamicObject schema, int seq, String oper, String relationType) {
        // Entries are appended. The order of steps comes from the seq given, not from the order of
        // these calls.
        DynamicObject entry = schema.getDynamicObjectCollection("operationentry").addNew();
        entry.set("seq", seq);
        entry.set("bussiness", "demo_tarbill");
        entry.set("oper", oper);
        entry.set("relationtype", relationType);
        return entry;
    }

    static void notifyOn(DynamicObject schema, String conditions) {
        // The empty item between the commas is meant to be dropped on the way to the message.
        schema.set("notificationtypes", "notice,,email");
        schema.set("notificationconditions", conditions);
        schema.getDynamicObjectCollection("notificationusers").addNew().set("fbasedataid", 10L);
    }

    static long store(DynamicObject schema) {
        // Saving the same object again after changes updates the scheme, as the matcher tests do.
        return (Long) SaveServiceHelper.save(new DynamicObject[]{schema})[0].getPkValue();
    }

    static void fire(String... keys) {
        // Keys are passed as strings, as the entity event carries them. Non-numeric ones are
        // dropped.
        new IntellExceEventServicePlugin().handleEvent(new EntityEvent("demo_srcbill", "audit", Arrays.asList(keys)));
    }

    static void insertRaw(long id, String ids, String status, long ageMillis) {
        // fcreatetime is moved back by ageMillis, so repair, ranking and cleaning see an old row.
        DB.execute(FI, "INSERT INTO t_iep_event_raw (fid, fentitynumber, foperation, fsrcids_tag, fstatus, fcreatetime) VALUES (?, 'demo_srcbill', 'audit', ?, ?, ?)",
                new Object[]{id, ids, status, new Date(System.currentTimeMillis() - ageMillis)});
    }

    static void insertPending(long id, long schemaId, String ids, String status, long ageMillis) {
        // Pending rows always target demo_tarbill.submit with executor 10 and come from
        // demo_srcbill.audit. Only the id, scheme, ids, status and age vary.
        DB.execute(FI, "INSERT INTO t_iep_event_pending (fid, fschemaid, fbussiness, foper, fmatchedids_tag, fexecutorid, fstatus, fcreatetime, fentitynumber, foperation)"
                        + " VALUES (?, ?, 'demo_tarbill', 'submit', ?, 10, ?, ?, 'demo_srcbill', 'audit')",
                new Object[]{id, schemaId, ids, status, new Date(System.currentTimeMillis() - ageMillis)});
    }

    /** Waits, within ten seconds, until no raw or pending row is pending or processing. */
    static void awaitSettled() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Any status other than done, including pending and processing, keeps the wait going.
        while (!rows("SELECT fid FROM t_iep_event_raw WHERE fstatus <> 'done' UNION ALL "
                + "SELECT fid FROM t_iep_event_pending WHERE fstatus <> 'done'").isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("事件表未处理完");
            }
            Thread.sleep(20);
        }
    }

    static List<Row> rows(String sql) {
        List<Row> rows = new ArrayList<>();
        // try-with-resources closes the DataSet once the rows are copied.
        try (DataSet ds = DB.queryDataSet("test", FI, sql, null)) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    static DynamicObjectCollection failLogs(long schemaId) {
        return QueryServiceHelper.query("iep_event_fail_log",
                "srcbillid,srcbillnumber,sourceorgid,sourceorgnumber,oper,opname,username,execdetail,entitynumber,operation",
                new QFilter("schemaid", "=", schemaId).toArray(), "srcbillid");
    }

    static List<MessageInfo> messagesSince(int mark) {
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // A view of the shared sent list from mark onward. mark must come from messageMark taken
        // before the action.
        return sent.subList(mark, sent.size());
    }

    static int messageMark() {
        return MessageCenterServiceHelper.getSentMessages().size();
    }
}
