/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import java.util.Map;

public class IFrameMessage {
    private String type;
    private String origin;
    private Object content;

    public IFrameMessage() {
    }

    public IFrameMessage(String type, String origin, Object content) {
        this.type = type;
        this.origin = origin;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
