package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 修改人字段配置
 *
 */
public class ModifierFieldCfg extends UserFieldCfg {

}
