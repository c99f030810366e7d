/*
 * The fail log and the two cleaning tasks.
 */
package kd.fi.iep.event;

import static kd.fi.iep.event.EventTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Writes and deletes fail-log rows through EventFailLogDao and runs both cleaning tasks against
 * rows with set ages.
 */
class EventFailLogTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * A minimal step. bussiness names the entity in which the failed ids are looked up for bill
     * number and org.
     */
    private static EventOperInfo oper(long schemaId, String bussiness) {
        EventOperInfo info = new EventOperInfo();
        info.setSchemaId(schemaId);
        info.setBussiness(bussiness);
        info.setOper("submit");
        info.setOperName("提交");
        info.setCreatorName("张三");
        return info;
    }

    @Test
    void batchInsertRecordsBillNumberMainOrgAndCutsLongMessagesWithTraceId() {
        bills("demo_tarbill", 2001, 2002);
        Map<Object, String> errors = new HashMap<>();
        errors.put(2001L, "余额不足");
        StringBuilder longMessage = new StringBuilder();
        // 60 × 10 = 600 characters, more than the 500 that are kept.
        for (int i = 0; i < 60; i++) {
            longMessage.append("0123456789");
        }
        errors.put(2002L, longMessage.toString());

        // Three ids give two rows: 2009 has neither a bill nor an error message.
        EventFailLogDao.batchInsertFailLog(oper(9L, "demo_tarbill"), new Date(), new Object[]{2001L, 2002L, 2009L},
                errors, "EXECUTE-1", "demo_srcbill", "audit");

        List<DynamicObject> logs = failLogs(9L);
        assertEquals(2, logs.size());
        // The bill number and the org id and number come from the demo_tarbill row and the org 100
        // saved in reset.
        assertEquals("NO-2001", logs.get(0).getString("srcbillnumber"));
        assertEquals(100L, logs.get(0).getLong("sourceorgid"));
        assertEquals("ORG01", logs.get(0).getString("sourceorgnumber"));
        assertEquals("余额不足", logs.get(0).getString("execdetail"));
        assertEquals("提交", logs.get(0).getString("opname"));
        // The long message gets the trace id and two spaces in front, is cut to its first 500
        // characters and ends with "...". The short one above is kept as it is, with no prefix.
        assertEquals("TraceId:EXECUTE-1  " + longMessage.substring(0, 500) + "...", logs.get(1).getString("execdetail"));

        // With bos_org as the business and null date, errors and source, the row still gets
        // written, and srcbillnumber takes the org's number field.
        EventFailLogDao.batchInsertFailLog(oper(8L, "bos_org"), null, new Object[]{100L}, null, "T", null, null);
        assertEquals("ORG01", failLogs(8L).get(0).getString("srcbillnumber"));
    }

    @Test
    void schemeErrorRowsAreDeletedBySchemeIds() {
        for (long schemaId = 1; schemaId <= 3; schemaId++) {
            EventFailLogDao.insertSchemaErrorLog(schemaId, "S" + schemaId, "方案", "张三", "异常", "demo_srcbill", "audit");
        }
        // Scheme-error rows carry this fixed operation name and not the scheme's own step.
        assertEquals("方案执行异常", failLogs(1L).get(0).getString("opname"));

        // Both ways of deleting are covered, by one id and by a list. Scheme 3 must survive.
        EventFailLogDao.deleteBySchemaId(1L);
        EventFailLogDao.deleteBySchemaIds(Arrays.asList(2L));

        assertEquals(0, failLogs(1L).size() + failLogs(2L).size());
        assertEquals(1, failLogs(3L).size());
    }

    @Test
    void failLogCleanTaskRemovesLogsOlderThan30Days() {
        // 31 and 29 days fall on either side of the 30-day cutoff. srcbillid stores the age so the
        // test can tell which row survived.
        for (int days : new int[]{31, 29}) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("iep_event_fail_log");
            log.set("schemaid", 5L);
            log.set("srcbillid", (long) days);
            // HOUR is a long, so 31 × 24 × HOUR = 2,678,400,000 ms is computed in long arithmetic
            // and does not overflow int.
            log.set("opdate", new Date(System.currentTimeMillis() - days * 24 * HOUR));
            SaveServiceHelper.save(new DynamicObject[]{log});
        }

        new EventFailLogCleanTask().execute(null, new HashMap<>());

        assertEquals(1, failLogs(5L).size());
        assertEquals(29L, failLogs(5L).get(0).getLong("srcbillid"));
    }

    @Test
    void tableCleanTaskRemovesOnlyDoneRowsOlderThan7Days() {
        // Done rows 8 days old and 6 days old sit on either side of the 7-day cutoff. The 8-day
        // processing rows must survive because of their status.
        insertRaw(1L, "[1]", "done", 8 * 24 * HOUR);
        insertRaw(2L, "[1]", "done", 6 * 24 * HOUR);
        insertRaw(3L, "[1]", "processing", 8 * 24 * HOUR);
        insertPending(4L, 5L, "[1]", "done", 8 * 24 * HOUR);
        insertPending(5L, 5L, "[1]", "done", 6 * 24 * HOUR);
        insertPending(6L, 5L, "[1]", "processing", 8 * 24 * HOUR);

        new IntellExceEventCleanTask().execute(null, new HashMap<>());

        List<Long> left = new ArrayList<>();
        for (Row row : rows("SELECT fid FROM t_iep_event_raw UNION ALL SELECT fid FROM t_iep_event_pending ORDER BY fid")) {
            left.add(row.getLong(0));
        }
        assertEquals("[2, 3, 5, 6]", left.toString());
    }
}
