// Stand-in for the host's message-centre message: the fields a sender fills in.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private String title;
    private String content;
    private LocaleString messageTag;
    private String tag;
    private List<Long> userIds;
    private String type;
    private String entityNumber;
    private String operation;
    private Long bizDataId;
    private String pubaccNumber;
    private String contentUrl;
    private String notifyType;
    private Long senderId;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    @Override
    public String toString() {
        return "MessageInfo{title=" + title + ", content=" + content + ", tag=" + tag + ", type=" + type
                + ", userIds=" + userIds + ", notifyType=" + notifyType + ", senderId=" + senderId
                + ", entityNumber=" + entityNumber + ", operation=" + operation + ", bizDataId=" + bizDataId
                + ", pubacc=" + pubaccNumber + ", url=" + contentUrl + ", messageTag=" + messageTag + "}";
    }
}
