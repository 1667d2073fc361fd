/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private String resultValue;
    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.resultValue = result == null ? null : result.name();
    }

    public MessageBoxClosedEvent(Object source, String callBackId, int result, String customVaule) {
        this(source, callBackId, MessageBoxResult.fromValue(result));
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public void setCustomVaule(String customVaule) {
        this.customVaule = customVaule;
    }
}
