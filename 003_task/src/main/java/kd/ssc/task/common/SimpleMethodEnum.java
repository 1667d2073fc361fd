package kd.ssc.task.common;

/**
 * <p>描述：抽检规则-抽样方法</p>
 *
 */
public class SimpleMethodEnum {

	/**
	 * 百分比
	 */
	public static final int PercentageRate = 0;
	/**
	 * 简单随机
	 */
	public static final int SimpleSize = 1;

}
