/*
 * Event registration: the event and subscription rows the helper writes, found again by
 * a second call, and the repairs it makes to existing rows.
 */
package kd.fi.iep.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Works straight on the "wfs" tables with raw SQL, so its assertions check the stored rows rather
 * than the helper's return values alone.
 */
class IntellExceEventHelperTest {

    private static final DBRoute WFS = DBRoute.of("wfs");

    /**
     * Runs before each test: sets user 10 as the current user and empties all five event tables,
     * so each test starts with no registration left by another.
     */
    @BeforeEach
    void setUp() {
        RequestContext.create().setUserId("10");
        for (String table : new String[]{"t_evt_event", "t_evt_event_L", "t_evt_eventconfig", "t_evt_subscription", "t_evt_subscription_L"}) {
            DB.execute(WFS, "DELETE FROM " + table, null);
        }
    }

    private static long event() {
        return IntellExceEventHelper.ensureEventDefinition("demo_srcbill", "audit", "iep", "应付单", "审核");
    }

    private static long subscription(long eventId) {
        return IntellExceEventHelper.ensureEventSubscription(eventId, "demo_srcbill", "audit", "iep", "应付单", "审核");
    }

    /**
     * Reads only column 0 of each row as a string; the queries join several fields with '|' to
     * check them in one value.
     */
    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", WFS, sql, null)) {
            for (Row row : ds) {
                values.add(row.getString(0));
            }
        }
        return values;
    }

    @Test
    void registrationIsCreatedOnceAndFoundByASecondCall() {
        long eventId = event();
        long subId = subscription(eventId);

        // The second calls must return the same ids, and the asserts below check that exactly one
        // row exists in each table.
        assertEquals(eventId, event());
        assertEquals(subId, subscription(eventId));
        assertEquals("[demo_srcbill.audit|应付单.审核|1|1]",
                column("SELECT fnumber || '|' || fname || '|' || fstatus || '|' || fpassoperparam FROM t_evt_event").toString());
        assertEquals("[应付单.审核]", column("SELECT fname FROM t_evt_event_L").toString());
        assertEquals("[billno|单据编号]", column("SELECT fconfignumber || '|' || fconfigname FROM t_evt_eventconfig").toString());
        assertEquals("[demo_srcbill.audit.executePlugin_IEP|应付单.审核.执行插件_智能核算|1]",
                column("SELECT fnumber || '|' || fname || '|' || fstatus FROM t_evt_subscription").toString());
        assertEquals(1, column("SELECT fid FROM t_evt_subscription_L").size());
        assertEquals("demo_srcbill.audit", IntellExceEventHelper.buildEventCode("demo_srcbill", "audit"));
    }

    @Test
    void disabledEventAndSubscriptionAreEnabledAndMissingParameterAdded() {
        long eventId = event();
        long subId = subscription(eventId);
        // Disables the event and the subscription and removes the billno config, to check that
        // repeat calls restore all three without creating new ids.
        DB.execute(WFS, "UPDATE t_evt_event SET fstatus = '0', fpassoperparam = '0'", null);
        DB.execute(WFS, "DELETE FROM t_evt_eventconfig", null);
        DB.execute(WFS, "UPDATE t_evt_subscription SET fstatus = '0'", null);

        assertEquals(eventId, event());
        assertEquals(subId, subscription(eventId));
        assertEquals("[1|1]", column("SELECT fstatus || '|' || fpassoperparam FROM t_evt_event").toString());
        assertEquals("[billno]", column("SELECT fconfignumber FROM t_evt_eventconfig").toString());
        assertEquals("[1]", column("SELECT fstatus FROM t_evt_subscription").toString());
    }

    @Test
    void subscriptionOfAnotherClassIsIgnoredAndOwnCreated() {
        long eventId = event();
        // A subscription on the same event with the same service number but another class, id 1
        // and status 0; the helper has to leave it as it is and create its own.
        DB.execute(WFS, "INSERT INTO t_evt_subscription (fid, fevent, fservicenumber, fserviceconfig, fstatus, fnumber) VALUES (?, ?, 'executePlugin', ?, '0', 'other')",
                new Object[]{1L, eventId, "{\"class\":\"other.Plugin\"}"});

        long subId = subscription(eventId);

        assertNotEquals(1L, subId);
        assertEquals("[0]", column("SELECT fstatus FROM t_evt_subscription WHERE fid = 1").toString());
    }

    @Test
    void subscriptionCodeIsCutTo50Characters() {
        // The entity number alone is 38 characters; with ".audit" and the ".executePlugin_IEP"
        // suffix seen in the first test, the code reaches 62 characters, above the 50 that are
        // stored.
        String entity = "demo_srcbill_with_a_rather_long_number";
        long eventId = IntellExceEventHelper.ensureEventDefinition(entity, "audit", "iep", "应付单", "审核");
        IntellExceEventHelper.ensureEventSubscription(eventId, entity, "audit", "iep", "应付单", "审核");

        String code = IntellExceEventHelper.buildSubscriptionCode(entity, "audit");
        // Only the first 50 characters of the full code end up in fnumber.
        assertEquals("[" + code.substring(0, 50) + "]", column("SELECT fnumber FROM t_evt_subscription").toString());
    }
}
