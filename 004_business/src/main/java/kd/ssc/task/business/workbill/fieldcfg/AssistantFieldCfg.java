package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 辅助资料字段配置
 *
 *
 */
public class AssistantFieldCfg extends BasedataFieldCfg {

    // 辅助资料类型ID
    private String asstTypeId;

    // 辅助资料的上级资料ID
    private String asstParentId;

    /**
     * @return the asstTypeId
     */
    public String getAsstTypeId() {
        return asstTypeId;
    }

    /**
     * @param asstTypeId the asstTypeId to set
     */
    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    /**
     * @return the asstParentId
     */
    public String getAsstParentId() {
        return asstParentId;
    }

    /**
     * @param asstParentId the asstParentId to set
     */
    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }

}
