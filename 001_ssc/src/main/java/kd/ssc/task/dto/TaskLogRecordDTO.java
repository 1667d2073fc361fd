package kd.ssc.task.dto;

import java.util.Map;

/**
 * A task log record handed to TaskLogFacade.saveTaskLogRecord.
 */
public class TaskLogRecordDTO {

    private String appId;
    private String method;
    private String errorMsg;
    private String errorStack;
    private String type;
    private String voucher;
    private String voucherId;
    private Map<String, Object> param;
    private Integer respCode;
    private Long duration;
    private String ip;
    private Boolean retry;

    public TaskLogRecordDTO() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public Integer getRespCode() {
        return respCode;
    }

    public void setRespCode(Integer respCode) {
        this.respCode = respCode;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Boolean getRetry() {
        return retry;
    }

    public void setRetry(Boolean retry) {
        this.retry = retry;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a TaskLogRecordDTO field by field.
     */
    public static final class Builder {

        private final TaskLogRecordDTO target = new TaskLogRecordDTO();

        public Builder appId(String appId) {
            target.appId = appId;
            return this;
        }

        public Builder method(String method) {
            target.method = method;
            return this;
        }

        public Builder errorMsg(String errorMsg) {
            target.errorMsg = errorMsg;
            return this;
        }

        public Builder errorStack(String errorStack) {
            target.errorStack = errorStack;
            return this;
        }

        public Builder type(String type) {
            target.type = type;
            return this;
        }

        public Builder voucher(String voucher) {
            target.voucher = voucher;
            return this;
        }

        public Builder voucherId(String voucherId) {
            target.voucherId = voucherId;
            return this;
        }

        public Builder param(Map<String, Object> param) {
            target.param = param;
            return this;
        }

        public Builder respCode(Integer respCode) {
            target.respCode = respCode;
            return this;
        }

        public Builder duration(Long duration) {
            target.duration = duration;
            return this;
        }

        public Builder ip(String ip) {
            target.ip = ip;
            return this;
        }

        public Builder retry(Boolean retry) {
            target.retry = retry;
            return this;
        }

        public TaskLogRecordDTO build() {
            TaskLogRecordDTO result = new TaskLogRecordDTO();
            result.appId = target.appId;
            result.method = target.method;
            result.errorMsg = target.errorMsg;
            result.errorStack = target.errorStack;
            result.type = target.type;
            result.voucher = target.voucher;
            result.voucherId = target.voucherId;
            result.param = target.param;
            result.respCode = target.respCode;
            result.duration = target.duration;
            result.ip = target.ip;
            result.retry = target.retry;
            return result;
        }
    }
}
