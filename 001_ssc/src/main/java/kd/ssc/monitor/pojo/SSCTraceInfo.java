/*
 * Carries one traced task of a shared service center: task, bill id, bill number and type,
 * scenario, task type, retry and business-attribute text, and the monitor records gathered for it.
 * It is built once through the nested Builder and read by SSCTraceInfos.saveTranceInfo. That
 * method uses bill id, bill type, ssc, scenario and task type as the key of an unprocessed
 * exception document and copies the rest onto it.
 */
package kd.ssc.monitor.pojo;

import java.util.Date;
import java.util.List;

/**
 * 跟踪信息
 **/

public class SSCTraceInfo {
    /**
     * Written to the exception document's taskid on every save, including when an existing
     * document is matched.
     */
    private long taskId;

    private long ssc;

    private long billId;

    private long scenario;//场景

    private long taskTypeId;//任务类型id

    private long billType;//目标单据

    private String billNo;//目标单号

    private Date firstTime;

    private Date latestTime;

    /**
     * Stored as the retryparam field of the exception document.
     */
    private String retry;
    private String bizAttribute;

    /**
     * Must hold at least one record when passed to saveTranceInfo, which reads element 0 for the
     * exception times; the Builder stores the list reference as given.
     */
    private List<MonitorRecord> monitorRecordList;

    public List<MonitorRecord> getMonitorRecordList() {
        return monitorRecordList;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getSsc() {
        return ssc;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public long getBillId() {
        return billId;
    }

    /**
     * Boxes the primitive field, so it never returns null; an unset bill type reads as 0.
     */
    public Long getBillType() {
        return billType;
    }

    public long getScenario() {
        return scenario;
    }

    public String getBillNo() {
        return billNo;
    }

    public Date getFirstTime() {
        return firstTime;
    }

    public Date getLatestTime() {
        return latestTime;
    }

    public String getRetry() {
        return retry;
    }

    public String getBizAttribute() {
        return bizAttribute;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Primitive fields default to 0 and object fields to null when their setter is never called;
     * build() copies every field across.
     */
    public static final class Builder {
        private long taskId;
        private long ssc;
        private long billId;
        private long scenario;
        private long taskTypeId;
        private long billType;
        private String billNo;
        private Date firstTime;
        private Date latestTime;
        private String retry;
        private String bizAttribute;
        private List<MonitorRecord> monitorRecordList;

        private Builder() {
        }

        /**
         * Gives the same result as SSCTraceInfo.builder(): a new, empty builder.
         */
        public static Builder aSSCTraceInfo() {
            return new Builder();
        }

        public Builder taskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder ssc(long ssc) {
            this.ssc = ssc;
            return this;
        }

        public Builder billId(long billId) {
            this.billId = billId;
            return this;
        }

        public Builder scenario(long scenario) {
            this.scenario = scenario;
            return this;
        }

        public Builder taskTypeId(long taskTypeId) {
            this.taskTypeId = taskTypeId;
            return this;
        }

        public Builder billType(long billType) {
            this.billType = billType;
            return this;
        }

        public Builder billNo(String billNo) {
            this.billNo = billNo;
            return this;
        }

        public Builder firstTime(Date firstTime) {
            this.firstTime = firstTime;
            return this;
        }

        public Builder latestTime(Date latestTime) {
            this.latestTime = latestTime;
            return this;
        }

        public Builder retry(String retry) {
            this.retry = retry;
            return this;
        }

        public Builder bizAttribute(String bizAttribute) {
            this.bizAttribute = bizAttribute;
            return this;
        }

        public Builder monitorRecordList(List<MonitorRecord> monitorRecordList) {
            this.monitorRecordList = monitorRecordList;
            return this;
        }

        public SSCTraceInfo build() {
            SSCTraceInfo sSCTraceInfo = new SSCTraceInfo();
            sSCTraceInfo.billType = this.billType;
            sSCTraceInfo.billId = this.billId;
            sSCTraceInfo.latestTime = this.latestTime;
            sSCTraceInfo.taskTypeId = this.taskTypeId;
            sSCTraceInfo.scenario = this.scenario;
            sSCTraceInfo.retry = this.retry;
            sSCTraceInfo.bizAttribute = this.bizAttribute;
            sSCTraceInfo.firstTime = this.firstTime;
            sSCTraceInfo.taskId = this.taskId;
            sSCTraceInfo.ssc = this.ssc;
            sSCTraceInfo.monitorRecordList = this.monitorRecordList;
            sSCTraceInfo.billNo = this.billNo;
            return sSCTraceInfo;
        }
    }
}
