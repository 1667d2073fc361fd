package kd.ssc.smartcs.result;


/**
 * Outcome of one call to the AI platform: whether it succeeded, its message and trace id.
 */
public abstract class AbstractAIMetaResult {

    private boolean callSuccess;

    private String message;

    private String traceId;

    public boolean isCallSuccess() {
        return callSuccess;
    }

    public void setCallSuccess(boolean callSuccess) {
        this.callSuccess = callSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

}
