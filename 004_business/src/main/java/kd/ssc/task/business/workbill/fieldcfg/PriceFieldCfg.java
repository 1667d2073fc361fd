package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 价格字段配置
 *
 *
 */
public class PriceFieldCfg extends AmountFieldCfg {

}
