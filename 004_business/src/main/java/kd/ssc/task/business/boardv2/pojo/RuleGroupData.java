/*
 * Holds hit statistics for one deduction rule group: a hit counter that add() raises by one per
 * call, a percentage ratio that is only ever set from outside, and a list of per-rule hit data
 * that starts empty rather than null.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 扣分规则组命中数据
 */
public class RuleGroupData {

    /**
     * 扣分规则组id
     */
    private long groupId;

    /**
     * 命中次数
     */
    private int count;

    /**
     * 命中次数占比（百分数）
     */
    private double ratio;

    /**
     * 组内各规则的命中数据
     */
    private List<RuleData> ruleDataList = new ArrayList<>();

    /**
     * 命中次数+1
     */
    public void add() {
        // Only the count changes here; ratio keeps its last set value, because nothing in this
        // class derives it from count.
        count++;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public List<RuleData> getRuleDataList() {
        return ruleDataList;
    }

    public void setRuleDataList(List<RuleData> ruleDataList) {
        this.ruleDataList = ruleDataList;
    }
}
