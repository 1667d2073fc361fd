package kd.ssc.task.partask.enums;

/**
 * Status values of a multi-level task record (task_partaskinst ptstatus).
 */
public enum FlowInstEnum {
    //处理中
    PROCESSING(0),
    //已完成
    COMPLETED(1),
    //失败
    FAILED(2),
    //打回
    REPULSE(3);

    private final int value;

    FlowInstEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
