/*
 * Gives integer codes for task pools. The codes do not follow declaration order, since
 * ToUploadImage is 3, so use getValue and not ordinal().
 */
package kd.ssc.enums;

@Deprecated
public enum PoolType {
    ToUploadImage(3),//待上传影像,待分配
    Todo(0),//待处理
    Processing(1),//处理中
    Complete(2);//已处理

    private int intValue;

    PoolType(int value) {
        this.intValue = value;
    }

    public int getValue() {
        return intValue;
    }

}
