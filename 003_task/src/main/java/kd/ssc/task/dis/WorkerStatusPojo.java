/*
 * Holds one worker's load for task distribution. It records the worker's group and shared center,
 * ability value and attendance. It also keeps the tasks held now and counted for the day and
 * month, their caps, and the ability-weighted totals. It is a plain mutable holder. The
 * constructors and setters only store values. No method here compares a count with its cap or
 * computes a weighted figure, so callers must fill in and compare these values themselves.
 */
package kd.ssc.task.dis;

import java.math.BigDecimal;

/**
 * 工作负荷
 */
public class WorkerStatusPojo {
    /**
     * 人员所在的小组ID
     */
    private Long userGroupId;
    /**
     * 人员所在的共享中心
     */
    private Long sscId;

    private Long userId;

    /**
     * 作业人员的能力值
     */
    private BigDecimal abilityValue;
    /**
     * 目前持有的任务条数
     */
    private int taskTotal = 0;

    /**
     * 任务上限
     */
    private int taskUpper;
    /**
     * 当日任务总数上限，默认为-1
     */
    private int taskTotalUpperOfDay = -1;
    /**
     * 当日任务总数
     */
    private int taskTotalOfDay = 0;
    /**
     * 当月工作负荷
     */
    private int taskTotalOfMonth=0;
    /**
     * 当月工作负荷上限，默认为-1
     */
    private int taskTotalUpperOfMonth=-1;

    /**
     * 人员是否出勤
     */
    private boolean isPresent;

    /**
     * 按能力值折算的任务总数
     */
    private BigDecimal taskTotalOnAbility = new BigDecimal(0);
    /**
     *当日已分配的任务总数
     */
    private int assignedTaskTotalOfDay = 0;
    /**
     * 按能力值折算的当日已分配任务总数
     */
    private BigDecimal assignedTaskTotalOfDayOnAbility=new BigDecimal(0);

    /**
     * Stores the ids, ability value and three caps. The counts keep their field defaults: int
     * totals at 0 and the weighted totals at BigDecimal zero. isPresent stays false until
     * setPresent is called. userGroupId and sscId come last, after the month cap, and both are
     * Long, so swapping them still compiles.
     */
    public WorkerStatusPojo(Long userId, BigDecimal abilityValue, int taskUpper, int taskTotalUpperOfDay,int taskTotalUpperOfMonth,Long userGroupId,Long sscId){
        this.userId = userId;
        this.abilityValue = abilityValue;
        this.taskUpper = taskUpper;
        this.taskTotalUpperOfDay = taskTotalUpperOfDay;
        this.taskTotalUpperOfMonth = taskTotalUpperOfMonth;
        this.userGroupId = userGroupId;
        this.sscId = sscId;
    }

    /**
     * Leaves the day and month caps at -1. taskUpper stays 0, and abilityValue and the three ids
     * stay null until their setters are called.
     */
    public WorkerStatusPojo(){

    }

    public BigDecimal getAbilityValue() {
        return abilityValue;
    }

    public void setAbilityValue(BigDecimal abilityValue) {
        this.abilityValue = abilityValue;
    }

    public int getTaskTotal() {
        return taskTotal;
    }

    public void setTaskTotal(int taskTotal) {
        this.taskTotal = taskTotal;
    }

    public int getTaskUpper() {
        return taskUpper;
    }

    public void setTaskUpper(int taskUpper) {
        this.taskUpper = taskUpper;
    }

    public boolean isPresent() {
        return isPresent;
    }

    /**
     * A worker built by either constructor counts as absent until this is called with true.
     */
    public void setPresent(boolean present) {
        isPresent = present;
    }

    /**
     * Starts as zero from new BigDecimal(0). It is null only if a caller sets null.
     */
    public BigDecimal getTaskTotalOnAbility() {
        return taskTotalOnAbility;
    }

    public void setTaskTotalOnAbility(BigDecimal taskTotalOnAbility) {
        this.taskTotalOnAbility = taskTotalOnAbility;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }


    public int getTaskTotalUpperOfDay() {
        return taskTotalUpperOfDay;
    }

    /**
     * Accepts any int, including the default -1. Nothing in this class gives that value a meaning.
     */
    public void setTaskTotalUpperOfDay(int taskTotalUpperOfDay) {
        this.taskTotalUpperOfDay = taskTotalUpperOfDay;
    }

    public int getTaskTotalOfDay() {
        return taskTotalOfDay;
    }

    public void setTaskTotalOfDay(int taskTotalOfDay) {
        this.taskTotalOfDay = taskTotalOfDay;
    }

    public int getTaskTotalOfMonth() {
        return taskTotalOfMonth;
    }

    public void setTaskTotalOfMonth(int taskTotalOfMonth) {
        this.taskTotalOfMonth = taskTotalOfMonth;
    }

    public int getTaskTotalUpperOfMonth() {
        return taskTotalUpperOfMonth;
    }

    public void setTaskTotalUpperOfMonth(int taskTotalUpperOfMonth) {
        this.taskTotalUpperOfMonth = taskTotalUpperOfMonth;
    }


    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }


    public Long getSscId() {
        return sscId;
    }

    public void setSscId(Long sscId) {
        this.sscId = sscId;
    }

    /**
     * Counted separately from taskTotalOfDay. Both start at 0 and change only through their
     * setters.
     */
    public int getAssignedTaskTotalOfDay() {
        return assignedTaskTotalOfDay;
    }

    public void setAssignedTaskTotalOfDay(int assignedTaskTotalOfDay) {
        this.assignedTaskTotalOfDay = assignedTaskTotalOfDay;
    }

    /**
     * Like taskTotalOnAbility, this starts as BigDecimal zero. No method here derives it from
     * abilityValue.
     */
    public BigDecimal getAssignedTaskTotalOfDayOnAbility() {
        return assignedTaskTotalOfDayOnAbility;
    }

    public void setAssignedTaskTotalOfDayOnAbility(BigDecimal assignedTaskTotalOfDayOnAbility) {
        this.assignedTaskTotalOfDayOnAbility = assignedTaskTotalOfDayOnAbility;
    }

    /**
     * Prints every field, so a new field must be added here to appear in output. The defaults
     * print as 0 for the weighted totals, -1 for the no-arg caps and null for unset ids.
     */
    @Override
    public String toString() {
        return "WorkerStatusPojo{" +
                "userGroupId=" + userGroupId +
                ", sscId=" + sscId +
                ", userId=" + userId +
                ", abilityValue=" + abilityValue +
                ", taskTotal=" + taskTotal +
                ", taskUpper=" + taskUpper +
                ", taskTotalUpperOfDay=" + taskTotalUpperOfDay +
                ", taskTotalOfDay=" + taskTotalOfDay +
                ", taskTotalOfMonth=" + taskTotalOfMonth +
                ", taskTotalUpperOfMonth=" + taskTotalUpperOfMonth +
                ", isPresent=" + isPresent +
                ", taskTotalOnAbility=" + taskTotalOnAbility +
                ", assignedTaskTotalOfDay=" + assignedTaskTotalOfDay +
                ", assignedTaskTotalOfDayOnAbility=" + assignedTaskTotalOfDayOnAbility +
                '}';
    }
}
