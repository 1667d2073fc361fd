/*
 * Counts how often one deduction rule was hit, either built with a starting count or raised one
 * hit at a time.
 */
package kd.ssc.task.business.boardv2.pojo;

/**
 * 扣分规则命中数据
 */
public class RuleData {

    /**
     * 扣分规则id
     */
    private long ruleId;

    /**
     * 命中次数
     */
    private int count;

    public RuleData() {
    }

    /**
     * Example: new RuleData(id, 1) followed by two add() calls leaves count at 3.
     */
    public RuleData(long ruleId, int count) {
        this.ruleId = ruleId;
        this.count = count;
    }

    /**
     * 命中次数+1
     */
    public void add() {
        count++;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
