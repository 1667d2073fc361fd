/*
 * Mutable holder that carries one task through the credit check. The helper sets the task id, raw
 * bill id and task object first, then fills the parsed bill id, user id and credit values, and
 * finally returns the task object if the rule passes.
 */
package kd.ssc.task.business.quality.credit;

import kd.bos.dataentity.entity.DynamicObject;

public class QualityCreditPojo {
    private Long taskId;
    private String billIdStr;
    /**
     * Null when billIdStr is not a valid long, which excludes the task from later lookups.
     */
    private Long billIdLong;
    /**
     * Null until a source bill with this id is found.
     */
    private Long userId;
    /**
     * Null if the user has no non-deleted credit file, and a null here makes the task fail the
     * check.
     */
    private String creditLevelName;
    private Integer creditValue;
    private DynamicObject taskDynObj;

    public DynamicObject getTaskDynObj() {
        return taskDynObj;
    }

    public void setTaskDynObj(DynamicObject taskDynObj) {
        this.taskDynObj = taskDynObj;
    }

    public String getBillIdStr() {
        return billIdStr;
    }

    public void setBillIdStr(String billIdStr) {
        this.billIdStr = billIdStr;
    }

    public Long getBillIdLong() {
        return billIdLong;
    }

    public void setBillIdLong(Long billIdLong) {
        this.billIdLong = billIdLong;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCreditLevelName() {
        return creditLevelName;
    }

    public void setCreditLevelName(String creditLevelName) {
        this.creditLevelName = creditLevelName;
    }

    public Integer getCreditValue() {
        return creditValue;
    }

    public void setCreditValue(Integer creditValue) {
        this.creditValue = creditValue;
    }
}
