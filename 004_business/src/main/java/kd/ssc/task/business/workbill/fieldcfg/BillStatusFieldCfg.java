package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 单据状态字段
 *
 *
 */
public class BillStatusFieldCfg extends ComboFieldCfg {

}
