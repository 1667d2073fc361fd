package kd.ssc.task.image.pojo;

/**
 * @Description: 基本台账单信息
 */
@Deprecated
public class BaseBillInfo {

}
