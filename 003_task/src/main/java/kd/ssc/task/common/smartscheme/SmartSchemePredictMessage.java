/*
 * Carries the task ids and bill type numbers of one prediction request. The consumer rebuilds it
 * from JSON and turns billTypeNumbers into an array, so both lists are expected to be non-null.
 */
package kd.ssc.task.common.smartscheme;

import java.io.Serializable;
import java.util.List;

/**
 * 智能质检方案消息实体类
 */
public class SmartSchemePredictMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 任务ID集合
     */
    private List<Long> taskIds;

    /**
     * 单据类型
     */
    private List<String> billTypeNumbers;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<String> getBillTypeNumbers() {
        return billTypeNumbers;
    }

    public void setBillTypeNumbers(List<String> billTypeNumbers) {
        this.billTypeNumbers = billTypeNumbers;
    }

    /**
     * The no-argument constructor and setters let JSON conversion fill the fields.
     */
    public SmartSchemePredictMessage() {
    }

    public SmartSchemePredictMessage(List<Long> taskIds, List<String> billTypeNumbers) {
        this.taskIds = taskIds;
        this.billTypeNumbers = billTypeNumbers;
    }
}
