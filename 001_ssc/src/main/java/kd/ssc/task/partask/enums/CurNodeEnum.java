package kd.ssc.task.partask.enums;

/**
 * Status values of a multi-level task record (task_partaskcurnode status).
 */
public enum CurNodeEnum {
    //处理中
    PROCESSING(0),
    //已完成
    COMPLETED(1);

    private final int value;

    CurNodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
