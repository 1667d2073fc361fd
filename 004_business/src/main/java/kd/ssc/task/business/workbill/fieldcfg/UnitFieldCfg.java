package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 单位字段配置
 *
 */
public class UnitFieldCfg extends BasedataFieldCfg {

    // 关联物料字段值
    private String materielFieldId;

    /**
     * 跟随单位变更
     */
    private boolean followUnitToChange = true;

    /**
     * @return the materielFieldId
     */
    public String getMaterielFieldId() {
        return materielFieldId;
    }

    /**
     * @param materielFieldId the materielFieldId to set
     */
    public void setMaterielFieldId(String materielFieldId) {
        this.materielFieldId = materielFieldId;
    }

    /**
     * @return the followUnitToChange
     */
    public boolean isFollowUnitToChange() {
        return followUnitToChange;
    }

    /**
     * @param followUnitToChange the followUnitToChange to set
     */
    public void setFollowUnitToChange(boolean followUnitToChange) {
        this.followUnitToChange = followUnitToChange;
    }

}
