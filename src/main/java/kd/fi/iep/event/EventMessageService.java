/*
 * Sends one message-center notification about a scheme's execution outcome, driven entirely by the
 * notification settings stored on the scheme record. sendNotification loads the scheme and returns
 * early when recipients, channels or conditions are missing. It chooses between a success and a
 * failure message from the failed results and the hasExecuted flag, then passes the single
 * MessageInfo built by buildMessage to the message service. Send errors are logged and never
 * thrown to the caller.
 */
package kd.fi.iep.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 事件方案执行结果消息通知服务
 * <p>
 * 按方案配置条件发送单条消息通知。
 */
public class EventMessageService {

    private static final Log LOGGER = LogFactory.getLog(EventMessageService.class);

    /**
     * 发送方案执行结果通知
     * <p>
     * 逻辑：按方案配置的通知条件（成功/失败是否触发通知）判断，
     * 构建消息内容并发送给方案配置中指定的接收人。
     *
     * @param schemaId      方案ID
     * @param failedResults 非成功的执行结果列表（包含失败和部分成功的记录）
     * @param hasExecuted   当前轮是否运行过执行器
     */
    public static void sendNotification(long schemaId, List<ExecuteResult> failedResults, boolean hasExecuted) {
        // 查询方案配置
        DynamicObject eventSchema = BusinessDataServiceHelper.loadSingle(
                "iep_eventexecschema",
                StringUtils.join(
                        new String[]{"id,number,name,executor", "notificationtypes",
                                "notificationusers", "notificationconditions"}, ","),
                new QFilter[]{new QFilter("id", "=", schemaId)}
        );

        // An unknown scheme id yields null, and nothing is sent.
        if (eventSchema == null) {
            return;
        }

        // 未配置接收人则不发送
        DynamicObjectCollection msgSendEntries = eventSchema.getDynamicObjectCollection("notificationusers");
        String msgSendTypes = eventSchema.getString("notificationtypes");
        if (msgSendEntries.isEmpty() || StringUtils.isEmpty(msgSendTypes)) {
            return;
        }

        // 未配置通知条件则不发送
        String sendCondition = eventSchema.getString("notificationconditions");
        if (StringUtils.isEmpty(sendCondition)) {
            return;
        }

        // 判断是否需要发送消息
        boolean hasFail = !failedResults.isEmpty();
        // Success needs both no failures and an actual execution, so a round that ran nothing and
        // failed nothing sends no message.
        boolean allSuccess = failedResults.isEmpty() && hasExecuted;

        // Conditions are a comma list matched by exact text: "success,fail" notifies on both
        // outcomes, while an entry with a leading space such as " fail" matches neither.
        List<String> conditionList = Arrays.asList(sendCondition.split(","));
        boolean needSend = (hasFail && conditionList.contains("fail"))
                || (allSuccess && conditionList.contains("success"));
        if (!needSend) {
            return;
        }

        String schemaName = eventSchema.getLocaleString("name").getLocaleValue();

        // 构建消息内容
        String msgContent;
        if (allSuccess) {
            msgContent = String.format(
                    ResManager.loadKDString("事件触发方案【%1$s】执行成功。", "EventMessageService_1", "bos-ext-fi"),
                    schemaName);
        } else {
            // 统计总失败条数
            long failCount = failedResults.stream()
                    .mapToLong(r -> r.getFailSrcBillIds().size())
                    .sum();
            // failCount sums the failed source bill ids over all results; results with 3 and 2
            // failed ids report 5.
            msgContent = String.format(
                    ResManager.loadKDString("事件触发方案【%1$s】执行失败，失败%2$d条，请查看失败日志。", "EventMessageService_2", "bos-ext-fi"),
                    schemaName, failCount);
        }

        // 构建消息渠道
        String[] channelStrs = msgSendTypes.split(",");
        // Empty pieces from the split, such as the middle of "a,,b", are dropped; if none remain,
        // nothing is sent.
        List<String> effectiveChannels = new ArrayList<String>(channelStrs.length);
        for (String channelStr : channelStrs) {
            if (StringUtils.isNotEmpty(channelStr)) {
                effectiveChannels.add(channelStr);
            }
        }
        if (effectiveChannels.isEmpty()) {
            return;
        }

        // 构建接收人列表
        List<Long> userIds = msgSendEntries.stream()
                .map(x -> x.getLong("fbasedataid_id"))
                .collect(Collectors.toList());

        // The scheme's executor becomes the message sender.
        MessageInfo message = buildMessage(schemaId, schemaName, msgContent, userIds, effectiveChannels,
                eventSchema.getLong("executor_id"));
        List<MessageInfo> waitingMessageList = new ArrayList<MessageInfo>(1);
        waitingMessageList.add(message);

        try {
            Map<String, Object> sendMsgResult = MessageCenterServiceHelper.batchSendMessages(waitingMessageList);
            // Expects a Boolean success entry in the result map; any exception here, including
            // from this cast, is caught below and only logged.
            boolean success = (Boolean) sendMsgResult.get("success");
            String description = (String) sendMsgResult.get("description");
            LOGGER.info("方案 {} 消息发送结果: success={}, description={}", schemaId, success, description);
        } catch (Exception e) {
            LOGGER.error("方案 {} 消息发送异常: {}", schemaId, e.getMessage(), e);
        }
    }

    /**
     * 构建消息实体
     */
    private static MessageInfo buildMessage(long schemaId, String schemaName, String msgContent,
            List<Long> receiveUserIds, List<String> sendChannels, long senderId) {
        MessageInfo message = new MessageInfo();
        // 消息标题
        message.setTitle(ResManager.loadKDString("事件触发方案执行提醒", "EventMessageService_3", "bos-ext-fi"));
        message.setContent(msgContent);
        // 标签
        message.setMessageTag(new LocaleString());
        message.setTag(ResManager.loadKDString("紧急", "PlanExecutionSummarySendTask_2", "bos-ext-fi"));
        message.setUserIds(receiveUserIds);
        message.setType("alarm");
        message.setEntityNumber("iep_eventexecschema");
        message.setOperation("modify");
        message.setBizDataId(schemaId);
        message.setPubaccNumber("flowassist");

        // URL用于点击消息时跳转到方案详情页
        String clientUrl = UrlService.getDomainContextUrl();
        // The link opens the scheme's form by its id; schemaId 42 gives a URL ending in
        // formId=iep_eventexecschema with pkId=42 and the localized caption.
        message.setContentUrl(clientUrl + String.format(
                "/index.html?formId=%s&type=base&&pkId=%s&caption=%s",
                "iep_eventexecschema", schemaId,
                ResManager.loadKDString("事件触发方案", "EventMessageService_4", "bos-ext-fi")));

        // 通知渠道去重后以逗号拼接
        message.setNotifyType(sendChannels.stream().distinct().collect(Collectors.joining(",")));

        // 消息发送人（方案的执行人）
        message.setSenderId(senderId);
        return message;
    }
}
