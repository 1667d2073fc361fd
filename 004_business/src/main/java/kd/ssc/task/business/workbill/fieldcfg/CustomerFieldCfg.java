package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 客户字段配置
 *
 *
 */
public class CustomerFieldCfg extends BasedataFieldCfg {

}
