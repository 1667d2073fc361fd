package kd.ssc.task.common;

/**
 * 共享模块常量类
 *
 */
@Deprecated
public class WsscConsts {

}
