package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 创建人字段配置
 *
 */
public class CreaterFieldCfg extends UserFieldCfg {

}
