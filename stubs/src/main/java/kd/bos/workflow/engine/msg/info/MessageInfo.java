/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private String title;
    private String content;
    private String tag;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private String entityNumber;
    private String notifyType;
    private String type;
    private List<Long> userIds = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public ILocaleString getMessageTitle() { return messageTitle; }
    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = messageTitle; }
    public ILocaleString getMessageContent() { return messageContent; }
    public void setMessageContent(ILocaleString messageContent) { this.messageContent = messageContent; }
    public ILocaleString getMessageTag() { return messageTag; }
    public void setMessageTag(ILocaleString messageTag) { this.messageTag = messageTag; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title != null ? title : messageTitle == null ? null : String.valueOf(messageTitle));
        m.put("content", content != null ? content : messageContent == null ? null : String.valueOf(messageContent));
        m.put("tag", tag != null ? tag : messageTag == null ? null : String.valueOf(messageTag));
        m.put("entityNumber", entityNumber);
        m.put("notifyType", notifyType);
        m.put("type", type);
        m.put("userIds", userIds);
        return m;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
