package kd.ssc.task.partask.enums;

/**
 * Status values of a multi-level task record (task_partaskinstnode state).
 */
public enum InstNodeEnum {
    //处理中
    PROCESSING(0),
    //已完成
    COMPLETED(1),
    //失败
    FAILED(2);

    private final int value;

    InstNodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
