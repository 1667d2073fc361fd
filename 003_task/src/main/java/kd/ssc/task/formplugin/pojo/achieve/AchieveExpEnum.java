/*
 * Two constants for the base data types that a recalculation exception can record, each carrying
 * the entity code from AchieveConstant, which getValue returns for storing.
 */
package kd.ssc.task.formplugin.pojo.achieve;

import kd.ssc.constant.achieve.AchieveConstant;

/**
 * 绩效基础数据类型：重算异常记录（ssc_achieveexception.achievebasedata）里记的是哪一类基础数据。
 * 取值即该类数据所在的实体编码，与 AchieveConstant 中的实体编码一致。
 */
public enum AchieveExpEnum {
	/**
	 * 共享人员在岗时间
	 */
	SSC_USERONDUTYTIME(AchieveConstant.SSC_USERONDUTYTIME),
	/**
	 * 任务量上线
	 */
	SSC_WORKLOADONLINE(AchieveConstant.SSC_WORKLOADONLINE);

	private final String value;

	AchieveExpEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
