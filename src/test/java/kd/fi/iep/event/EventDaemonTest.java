/*
 * Start-up and the stale repair, the limits and ranking the match and dispatch daemons work by,
 * and how a failed match write gives its claimed raw rows back.
 */
package kd.fi.iep.event;

import static kd.fi.iep.event.EventTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Every test starts from reset(). The tests that call startDaemons share daemons started once for
 * the whole run, so they only insert rows, fire an event and wait.
 */
class EventDaemonTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void startRepairsOnlyRowsStuckOver24HoursAndOnlyWhenEnabled() throws Exception {
        // The ages fall on either side of the 24-hour cutoff, 25 hours against 23, in both the raw
        // table and the pending table.
        insertRaw(1L, "[5]", "processing", 25 * HOUR);
        insertRaw(2L, "[6]", "processing", 23 * HOUR);
        insertPending(3L, 77L, "[5]", "processing", 25 * HOUR);
        insertPending(4L, 77L, "[6]", "processing", 23 * HOUR);

        System.setProperty("prop.fi.iep.event.daemon.enable", "false");
        new EventDaemonStarter().start();
        assertEquals("[processing, processing, processing, processing]", statuses());

        System.setProperty("prop.fi.iep.event.daemon.enable", "true");
        new EventDaemonStarter().start();
        // The repair may end after start returns, so the test polls for up to ten seconds before
        // it asserts.
        long deadline = System.currentTimeMillis() + 10000;
        while (!statuses().equals("[done, processing, done, processing]") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("[done, processing, done, processing]", statuses());
    }

    private static String statuses() {
        List<String> statuses = new ArrayList<>();
        // The expected strings list the raw statuses before the pending ones, each in the order
        // the rows were inserted.
        for (Row row : rows("SELECT fstatus FROM t_iep_event_raw UNION ALL SELECT fstatus FROM t_iep_event_pending")) {
            statuses.add(row.getString(0));
        }
        return statuses.toString();
    }

    @Test
    void matchReturnsClaimedRawRowsToPendingWhenTheWriteFails() throws Exception {
        DynamicObject schema = schema("W1");
        step(schema, 1, "submit", "self");
        store(schema);
        insertRaw(1L, "[5]", "pending", HOUR);
        // doMatchAllAccounts is private, so reflection runs one matching pass directly on a new
        // instance without starting any daemon.
        Method pass = EventMatchDaemon.class.getDeclaredMethod("doMatchAllAccounts");
        pass.setAccessible(true);

        // With the pending table renamed, the pass's write fails. The finally block renames it
        // back even if invoke throws, so the second pass and later tests find the table.
        DB.execute(FI, "ALTER TABLE t_iep_event_pending RENAME TO t_iep_event_pending_off", null);
        try {
            pass.invoke(new EventMatchDaemon());
        } finally {
            DB.execute(FI, "ALTER TABLE t_iep_event_pending_off RENAME TO t_iep_event_pending", null);
        }
        assertEquals("[pending]", statuses());

        // With the table back, a second pass matches the same raw row: raw goes to done, and one
        // new pending row appears.
        pass.invoke(new EventMatchDaemon());
        assertEquals("[done, pending]", statuses());
    }

    @Test
    void matchClaimsRawRowsUpToMergeLimit() throws Exception {
        startDaemons();
        DynamicObject schema = schema("M1");
        step(schema, 1, "submit", "self");
        store(schema);
        // 6000 and 5000 ids. Raw row 1 is an hour older, so it is claimed first.
        insertRaw(1L, ids(1, 6000), "pending", 2 * HOUR);
        insertRaw(2L, ids(6001, 11000), "pending", HOUR);

        // The fired key becomes a third raw row. The expected sizes show row 1 claimed alone
        // (6000), and row 2 merged with the fired id: 5000 + 1 = 5001.
        fire("20000");
        awaitSettled();

        List<Integer> sizes = new ArrayList<>();
        // Ordering by creation time, then fid, puts the older claim first.
        for (Row row : rows("SELECT fmatchedids_tag FROM t_iep_event_pending ORDER BY fcreatetime, fid")) {
            sizes.add(JSON.parseArray(row.getString(0)).size());
        }
        assertEquals("[6000, 5001]", sizes.toString());
    }

    @Test
    void dispatchMergesPendingRowsUpToDispatchLimit() throws Exception {
        startDaemons();
        DynamicObject schema = schema("D1");
        step(schema, 1, "submit", "self");
        notifyOn(schema, "fail");
        long schemaId = store(schema);
        // Three pending rows of 650, 300 and 140 ids, 1090 in all, oldest first.
        insertPending(1L, schemaId, ids(1, 650), "pending", 3 * HOUR);
        insertPending(2L, schemaId, ids(651, 950), "pending", 2 * HOUR);
        insertPending(3L, schemaId, ids(951, 1090), "pending", HOUR);
        // Counts the messages already sent, so that only the ones this test causes are counted.
        int mark = messageMark();

        // The fired key adds a fourth pending row of one id, which joins row 3's 140 to make the
        // second dispatch of 141.
        fire("5000");
        awaitSettled();

        // 950 ids (10 batches of at most 100), then 141 (2 batches); one message per batch
        assertEquals(12, messagesSince(mark).size());
    }

    @Test
    void dispatchRanksFreshSchemesFirst() throws Exception {
        startDaemons();
        long[] schemaIds = new long[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject schema = schema("R" + i);
            // Only R2 listens on audit, so the fired event feeds only R2. R0 and R1 get only the
            // pending rows inserted below.
            schema.set("srcoper", i < 2 ? "submit" : "audit");
            step(schema, 1, "submit", "self");
            notifyOn(schema, "fail");
            schemaIds[i] = store(schema);
        }
        insertPending(1L, schemaIds[0], "[1]", "pending", 2 * HOUR);
        insertPending(2L, schemaIds[1], "[2]", "pending", HOUR);
        int mark = messageMark();

        // The expected order is R2, fed by the fired event, then R1, whose row is one hour old,
        // then R0, whose row is two hours old.
        fire("3");
        awaitSettled();

        List<String> order = new ArrayList<>();
        for (MessageInfo message : messagesSince(mark)) {
            // The content starts with the fixed prefix 事件触发方案【方案, which is 9 characters, so
            // characters 9 to 10 are the scheme number, for example "R2".
            order.add(message.getContent().substring(9, 11));
        }
        assertEquals("[R2, R1, R0]", order.toString());
    }

    /**
     * JSON array text of the whole numbers from `from` to `to`, both included; ids(1, 3) gives
     * "[1,2,3]".
     */
    private static String ids(int from, int to) {
        List<Integer> ids = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            ids.add(i);
        }
        return JSON.toJSONString(ids);
    }
}
