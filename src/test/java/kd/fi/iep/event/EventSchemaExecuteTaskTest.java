/*
 * The rules a scheme run rests on: the chain stopping when a step leaves no ids, the
 * voucher executor for a voucher-type operation, and a run that throws.
 */
package kd.fi.iep.event;

import static kd.fi.iep.event.EventTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs EventSchemaExecuteTask directly on the test thread against one pending row, without the
 * daemons.
 */
class EventSchemaExecuteTaskTest {

    @BeforeEach
    void setUp() {
        reset();
        bills("demo_tarbill", 2001);
    }

    /**
     * Pending row 1 stands for the claimed work. The task receives its id and must leave it done
     * whatever the outcome.
     */
    private static void run(long schemaId, Long... ids) {
        insertPending(1L, schemaId, "[]", "processing", 0);
        new EventSchemaExecuteTask(schemaId, Arrays.asList(ids), Collections.singletonList(1L), "demo_srcbill", "audit").run();
        assertEquals("done", rows("SELECT fstatus FROM t_iep_event_pending").get(0).getString(0));
    }

    @Test
    void chainStopsWhenAStepLeavesNoIds() {
        DynamicObject schema = schema("C");
        step(schema, 1, "submit", "self");
        step(schema, 2, "audit", "self");
        notifyOn(schema, "fail");
        long schemaId = store(schema);
        int mark = messageMark();

        // 2009 fails step 1, so step 2 never runs and the message reports a single failure. As in
        // the fail-log tests, an id with no bill gets no log row.
        run(schemaId, 2009L);

        assertEquals("事件触发方案【方案C】执行失败，失败1条，请查看失败日志。", messagesSince(mark).get(0).getContent());
        assertTrue(failLogs(schemaId).isEmpty());
    }

    @Test
    void voucherTypeOperationRunsBuildvoucherOnVoucherTemplates() {
        DynamicObject schema = schema("V");
        step(schema, 1, "buildvoucher", "self");
        notifyOn(schema, "success");
        long schemaId = store(schema);
        int mark = messageMark();

        // the general executor would fail 2009, which does not exist as a demo_tarbill
        run(schemaId, 2001L, 2009L);

        assertEquals("事件触发方案【方案V】执行成功。", messagesSince(mark).get(0).getContent());
    }

    @Test
    void exceptionInRunGivesSchemeErrorLog() {
        DynamicObject schema = schema("E");
        // The target entity does not exist, so the run throws instead of failing per id.
        step(schema, 1, "submit", "self").set("bussiness", "demo_nosuchbill");
        notifyOn(schema, "fail");
        long schemaId = store(schema);
        int mark = messageMark();

        run(schemaId, 2001L);

        List<DynamicObject> logs = QueryServiceHelper.query("iep_event_fail_log", "opname,execdetail,entitynumber,operation",
                new QFilter("schemaid", "=", schemaId).toArray());
        assertEquals(1, logs.size());
        assertEquals("方案执行异常", logs.get(0).getString("opname"));
        assertTrue(logs.get(0).getString("execdetail").contains("demo_nosuchbill"));
        // operation records the operation of the source event, audit, not the step's submit.
        assertEquals("audit", logs.get(0).getString("operation"));
        // The exception is reported as one failure.
        assertTrue(messagesSince(mark).get(0).getContent().contains("失败1条"));
    }
}
