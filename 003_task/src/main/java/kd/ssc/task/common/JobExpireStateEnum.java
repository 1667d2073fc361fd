package kd.ssc.task.common;

/**
 * <p>Title:JobExpireStateEnum </p>
 * <p>Description: 任务超期状态枚举 </p>
 */
public class JobExpireStateEnum {

    /**
     * Codes are strings from "1" to "3".
     */
    public static final String NORMAL_VALUE="1";         	   //正常
    public static final String EXPIRED_VALUE="2";              //已超期
    public static final String TOBEEXPIRED_VALUE="3";          //即将超期
}
