/*
 * Holds one captured monitoring entry: a time, the method that ran, an executor id, log text, a
 * host address and a trace id. Instances come only from the nested Builder, and the class has
 * getters but no setters, so a record cannot change after build(). SSCTraceInfos copies each
 * record into one row of an exception document's monitor entry.
 */
package kd.ssc.monitor.pojo;

import java.util.Date;

/**
 * 异常记录
 **/
public class MonitorRecord {

    private Date monitorTime;//添加时间

    private String executeMethod;//执行方法

    private Long executor;//执行方式

    private String log;//执行日志

    private String ip;//物理机

    private String traceId;//日志唯一 id

    public Date getMonitorTime() {
        return monitorTime;
    }

    public String getExecuteMethod() {
        return executeMethod;
    }

    public Long getExecutor() {
        return executor;
    }

    public String getLog() {
        return log;
    }

    public String getIp() {
        return ip;
    }

    public String getTraceId() {
        return traceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gathers values through chained setters, each returning this; any field never set stays null
     * in the built record.
     */
    public static final class Builder {
        private Date monitorTime;
        private String executeMethod;
        private Long executor;
        private String log;
        private String ip;
        private String traceId;

        private Builder() {
        }

        public Builder monitorTime(Date monitorTime) {
            this.monitorTime = monitorTime;
            return this;
        }

        public Builder executeMethod(String executeMethod) {
            this.executeMethod = executeMethod;
            return this;
        }

        public Builder executor(Long executor) {
            this.executor = executor;
            return this;
        }

        public Builder log(String log) {
            this.log = log;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        /**
         * Copies the six gathered values into a new record, so later setter calls on this builder
         * do not alter records already built.
         */
        public MonitorRecord build() {
            MonitorRecord monitorRecord = new MonitorRecord();
            monitorRecord.log = this.log;
            monitorRecord.executor = this.executor;
            monitorRecord.executeMethod = this.executeMethod;
            monitorRecord.traceId = this.traceId;
            monitorRecord.monitorTime = this.monitorTime;
            monitorRecord.ip = this.ip;
            return monitorRecord;
        }
    }
}
