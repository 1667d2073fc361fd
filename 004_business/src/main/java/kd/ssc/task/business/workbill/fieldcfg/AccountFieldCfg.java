package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 会计科目字段配置
 *
 */
public class AccountFieldCfg extends BasedataFieldCfg {

    // 显示长编码
    private boolean displayFullName;
    // 多版本控制
    private boolean multiVersion;
    // 关联期间
    private String refPeriodFieldId;
    // 关联核算体系字段
    private String refAcctTableFieldId;


    /**
     * @return the displayFullName
     */
    public boolean isDisplayFullName() {
        return displayFullName;
    }

    /**
     * 显示长编码
     * @param displayFullName
     */
    public void setDisplayFullName(boolean displayFullName) {
        this.displayFullName = displayFullName;
    }


    public boolean isMultiVersion() {
        return multiVersion;
    }

    public void setMultiVersion(boolean multiVersion) {
        this.multiVersion = multiVersion;
    }

    /**
     * @return the refPeriodFieldId
     */
    public String getRefPeriodFieldId() {
        return refPeriodFieldId;
    }

    /**
     * @param refPeriodFieldId the refPeriodFieldId to set
     */
    public void setRefPeriodFieldId(String refPeriodFieldId) {
        this.refPeriodFieldId = refPeriodFieldId;
    }

    /**
     * @return the refAcctTableFieldId
     */
    public String getRefAcctTableFieldId() {
        return refAcctTableFieldId;
    }

    /**
     * @param refAcctTableFieldId the refAcctTableFieldId to set
     */
    public void setRefAcctTableFieldId(String refAcctTableFieldId) {
        this.refAcctTableFieldId = refAcctTableFieldId;
    }
}
