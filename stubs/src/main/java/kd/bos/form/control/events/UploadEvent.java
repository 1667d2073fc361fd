/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object[] urls;
    private String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
