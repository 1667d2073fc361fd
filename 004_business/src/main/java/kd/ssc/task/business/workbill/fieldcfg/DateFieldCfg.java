package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 日期字段配置
 *
 *
 */
public class DateFieldCfg extends DateTimeFieldCfg {


}
