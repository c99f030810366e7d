// Stand-in for the host's message centre: records and logs each message, so the example and tests can read them back.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MessageCenterServiceHelper.class);

    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        synchronized (SENT) {
            SENT.addAll(messages);
        }
        for (MessageInfo message : messages) {
            LOGGER.info("消息发送: {}", message);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("description", "已发送 " + messages.size() + " 条消息");
        return result;
    }

    /** The messages sent so far, in order. */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
