package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 更新日期字段配置
 *
 *
 */
public class ModifyDateFieldCfg extends DateTimeFieldCfg {
}
