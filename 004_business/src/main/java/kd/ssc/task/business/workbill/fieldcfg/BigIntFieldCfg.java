package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 大整数字段配置
 *
 */
public class BigIntFieldCfg extends IntegerFieldCfg {

}
