package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 供应商字段配置
 *
 *
 */
public class SupplierFieldCfg extends BasedataFieldCfg {

}
