/*
 * The notification conditions: a message only for an outcome the scheme asks for.
 */
package kd.fi.iep.event;

import static kd.fi.iep.event.EventTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Calls sendNotification directly for three schemes and counts the messages each call sends.
 */
class EventMessageServiceTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * Returns only the messages sent by this one call.
     */
    private static int sent(long schemaId, List<ExecuteResult> failed, boolean executed) {
        int mark = messageMark();
        EventMessageService.sendNotification(schemaId, failed, executed);
        return messagesSince(mark).size();
    }

    @Test
    void messageOnlyForTheOutcomesTheConditionsName() {
        DynamicObject onSuccess = schema("S");
        notifyOn(onSuccess, "success");
        long successId = store(onSuccess);
        DynamicObject onFail = schema("F");
        notifyOn(onFail, "fail");
        long failId = store(onFail);
        DynamicObject noUsers = schema("N");
        // Notice type and both conditions, but no notification users, so no call sends anything
        // for this scheme.
        noUsers.set("notificationtypes", "notice");
        noUsers.set("notificationconditions", "success,fail");
        long noUsersId = store(noUsers);
        List<ExecuteResult> failed = new ArrayList<>();
        for (int n = 1; n <= 2; n++) {
            ExecuteResult result = new ExecuteResult(new EventOperInfo());
            // Two results fail {1, 2} and {1, 3}. The message below reports 4, so failures are
            // summed over the results, and id 1 is counted twice.
            result.addFailSrcBillIds(new HashSet<>(Arrays.asList((Object) 1L, n + 1L)));
            failed.add(result);
        }

        assertEquals(1, sent(successId, Collections.emptyList(), true));
        // With executed false, the success condition sends nothing.
        assertEquals(0, sent(successId, Collections.emptyList(), false));
        // A run with failures does not count as a success.
        assertEquals(0, sent(successId, failed, true));
        assertEquals(0, sent(failId, Collections.emptyList(), true));
        int mark = messageMark();
        assertEquals(1, sent(failId, failed, true));
        assertEquals("事件触发方案【方案F】执行失败，失败4条，请查看失败日志。", messagesSince(mark).get(0).getContent());
        assertEquals(0, sent(noUsersId, failed, true));
    }
}
