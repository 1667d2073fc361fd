/*
 * Quantity field settings: decimal options plus the id of the field holding the related unit, null
 * until set.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 数量字段配置
 *
 */
public class QtyFieldCfg extends DecimalFieldCfg {

    // 关联单位字段值
    private String unitFieldId;

    public String getUnitFieldId() {
        return unitFieldId;
    }

    public void setUnitFieldId(String unitFieldId) {
        this.unitFieldId = unitFieldId;
    }
}
