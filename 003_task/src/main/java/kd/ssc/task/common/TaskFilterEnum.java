package kd.ssc.task.common;

/**
 * 设计时定义的一些业务上的常量数据。
 * 
 * */
public class TaskFilterEnum {

	/**
	 * 非质检类任务
	 * 
	 * */
	public static final Long NOTQUACHECKTASK = 0L;
	
	/**
	 * 不自动处理
	 * 
	 * */
	public static final String NOTAUTOPROCESS = "0";
}
