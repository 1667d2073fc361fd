package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 物料字段配置
 *
 *
 */
public class MaterielFieldCfg extends BasedataFieldCfg {

}
