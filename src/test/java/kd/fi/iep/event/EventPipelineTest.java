/*
 * An event through the plug-in as the host joins it: handleEvent, the daemons that
 * EventDaemonStarter started, the task, the plan, the executors, the fail log and messages.
 */
package kd.fi.iep.event;

import static kd.fi.iep.event.EventTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Every test fires a demo_srcbill.audit event through the plug-in and waits until the daemons have
 * settled both event tables.
 */
class EventPipelineTest {

    @BeforeEach
    void setUp() {
        reset();
        startDaemons();
    }

    @Test
    void eventRunsSchemeStepsOnDownstreamBillsAndNotifies() throws Exception {
        bills("demo_srcbill", 1001, 1002);
        bills("demo_tarbill", 2001, 2002);
        // Each source has one downstream target, so step 1 resolves to 2001 and 2002.
        link(1001, 2001);
        link(1002, 2002);
        DynamicObject schema = schema("P1");
        step(schema, 1, "submit", "downStream");
        // Step 2 runs on the ids that step 1 left, as buildvoucher.
        step(schema, 2, "buildvoucher", "self");
        notifyOn(schema, "success");
        long schemaId = store(schema);
        int mark = messageMark();

        // "abc" is not numeric and is dropped, so the raw row keeps only 1001 and 1002.
        fire("1001", "1002", "abc");
        awaitSettled();

        List<Row> raw = rows("SELECT fsrcids_tag, fstatus FROM t_iep_event_raw");
        assertEquals(1, raw.size());
        assertEquals("[1001,1002]", raw.get(0).getString(0));
        List<Row> pending = rows("SELECT fschemaid, fmatchedids_tag, fexecutorid, fstatus FROM t_iep_event_pending");
        assertEquals(1, pending.size());
        assertEquals(schemaId, (long) pending.get(0).getLong(0));
        // Compared as sets, because the order of the matched ids is not part of the contract.
        assertEquals(new HashSet<>(JSON.parseArray("[2001,2002]", Long.class)),
                new HashSet<>(JSON.parseArray(pending.get(0).getString(1), Long.class)));
        // The executor comes from the scheme's executor field, user 10.
        assertEquals(10L, (long) pending.get(0).getLong(2));
        assertEquals("done", pending.get(0).getString(3));
        List<MessageInfo> messages = messagesSince(mark);
        assertEquals(1, messages.size());
        assertEquals("事件触发方案【方案P1】执行成功。", messages.get(0).getContent());
        assertEquals("[10]", messages.get(0).getUserIds().toString());
        // The stored types "notice,,email" reach the message without the empty item.
        assertEquals("notice,email", messages.get(0).getNotifyType());
        assertEquals(10L, (long) messages.get(0).getSenderId());
        assertTrue(failLogs(schemaId).isEmpty());
    }

    @Test
    void failuresReachFailLogAndOnlySuccessesReachTheNextStep() throws Exception {
        bills("demo_srcbill", 1001);
        bills("demo_tarbill", 2001);
        link(1001, 2001);
        // 2009 is linked but has no bill, so it fails in step 1.
        link(1001, 2009);
        DynamicObject schema = schema("P2");
        step(schema, 1, "submit", "downStream");
        step(schema, 2, "audit", "self");
        notifyOn(schema, "fail");
        long schemaId = store(schema);
        int mark = messageMark();

        fire("1001");
        awaitSettled();

        // 2009 does not exist and fails step 1; step 2 (not declared on demo_tarbill) fails 2001 only
        List<DynamicObject> logs = failLogs(schemaId);
        assertEquals(1, logs.size());
        assertEquals(2001L, logs.get(0).getLong("srcbillid"));
        assertEquals("audit", logs.get(0).getString("oper"));
        assertEquals("操作不存在: demo_tarbill.audit", logs.get(0).getString("execdetail"));
        // entitynumber holds the entity of the source event, not that of the failed target.
        assertEquals("demo_srcbill", logs.get(0).getString("entitynumber"));
        // Two failures in all: 2009 in step 1 and 2001 in step 2.
        assertEquals("事件触发方案【方案P2】执行失败，失败2条，请查看失败日志。", messagesSince(mark).get(0).getContent());
    }

    @Test
    void eventWithoutSchemeClosesItsRawRowAndWritesNoPending() throws Exception {
        fire("1001");
        awaitSettled();

        // With no scheme to match, the raw row is still closed.
        assertEquals("done", rows("SELECT fstatus FROM t_iep_event_raw").get(0).getString(0));
        assertTrue(rows("SELECT fid FROM t_iep_event_pending").isEmpty());
    }

    @Test
    void eventWithoutNumericKeyOrNotAnEntityEventWritesNothing() {
        // Neither "abc" nor "" is a numeric key, and a plain KDBizEvent is not an entity event, so
        // neither call writes a raw row.
        fire("abc", "");
        new IntellExceEventServicePlugin().handleEvent(new KDBizEvent());

        assertTrue(rows("SELECT fid FROM t_iep_event_raw").isEmpty());
    }
}
