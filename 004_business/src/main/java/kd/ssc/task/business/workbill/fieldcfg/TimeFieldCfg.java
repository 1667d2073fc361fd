package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 时间字段配置
 *
 *
 */
public class TimeFieldCfg extends FieldApCfg {

}
