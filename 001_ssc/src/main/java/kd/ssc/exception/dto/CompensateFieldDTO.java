/*
 * A mutable holder for the compensation state of a failed upstream call: when to retry next, how
 * many retries so far, whether and how someone was notified and to whom, and the compensation
 * status. retryTime goes through ObjectCloneUtil.cloneObject on every write and read. The other
 * fields are stored and returned exactly as given.
 */
package kd.ssc.exception.dto;

import java.util.Date;

import kd.ssc.task.util.ObjectCloneUtil;

public class CompensateFieldDTO {
    /**
     * 上游系统下一次重试时间
     */
    private Date retryTime;

    /**
     * 重试次数
     */
    private Integer retryCounts;
    /**
     * 是否已通知
     */
    private Integer isNotified;

    /**
     * 通知方式
     */
    private String notifyType;

    /**
     * 通知人
     */
    private String notifyMember;

    /**
     * 补偿状态
     */
    private String compensateStatus;

    public CompensateFieldDTO() {
    }

    /**
     * Sets only the retry and status fields, so isNotified, notifyType and notifyMember stay null
     * until their setters are called.
     */
    public CompensateFieldDTO(Date retryTime, Integer retryCounts, String compensateStatus) {
        this.retryTime = ObjectCloneUtil.cloneObject(retryTime);
        this.retryCounts = retryCounts;
        this.compensateStatus = compensateStatus;
    }

    /**
     * 重试时间（返回副本）
     * @return
     */
    public Date getRetryTime() {
        return ObjectCloneUtil.cloneObject(retryTime);
    }

    public void setRetryTime(Date retryTime) {
        // Passing null is allowed here; whatever cloneObject returns for null becomes the stored
        // value.
        this.retryTime = ObjectCloneUtil.cloneObject(retryTime);
    }

    /**
     * 重试次数
     * @return
     */
    public Integer getRetryCounts() {
        return retryCounts;
    }

    public void setRetryCounts(Integer retryCounts) {
        this.retryCounts = retryCounts;
    }

    /**
     * 是否已通知
     * @return
     */
    public Integer getIsNotified() {
        return isNotified;
    }

    /**
     * isNotified is a boxed Integer rather than a boolean, so null is possible and means the
     * setter was never called.
     */
    public void setIsNotified(Integer isNotified) {
        this.isNotified = isNotified;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getNotifyMember() {
        return notifyMember;
    }

    public void setNotifyMember(String notifyMember) {
        this.notifyMember = notifyMember;
    }

    /**
     * 补偿状态
     * @return
     */
    public String getCompensateStatus() {
        return compensateStatus;
    }

    public void setCompensateStatus(String compensateStatus) {
        this.compensateStatus = compensateStatus;
    }

    @Override
    public String toString() {
        // Reads the retryTime field directly rather than through getRetryTime, so no cloneObject
        // call happens while printing.
        return "CompensateFieldDTO{" +
                "retryTime=" + retryTime +
                ", retryCounts=" + retryCounts +
                ", isNotified=" + isNotified +
                ", notifyType='" + notifyType + '\'' +
                ", notifyMember='" + notifyMember + '\'' +
                ", compensateStatus='" + compensateStatus + '\'' +
                '}';
    }
}
