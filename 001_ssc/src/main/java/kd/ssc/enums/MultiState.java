/*
 * Gives integer codes for the Normal, FlowBack and ReApprove states: 0, 1 and 2.
 */
package kd.ssc.enums;

/**
 * @description 状态多选
 */
public enum MultiState {
    Normal(0),
    FlowBack(1),
    ReApprove(2);

    private int intValue;

    MultiState(int value) {
        this.intValue = value;
    }

    public int getValue() {
        return intValue;
    }

}
