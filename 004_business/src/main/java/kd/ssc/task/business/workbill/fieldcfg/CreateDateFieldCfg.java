package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 创建日期字段配置
 *
 *
 */
public class CreateDateFieldCfg extends DateTimeFieldCfg {
}
