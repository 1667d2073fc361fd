package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 日期范围字段配置
 *
 *
 */
public class DateRangeFieldCfg extends FieldApCfg {

    /**
     * 默认值
     */
    private String defValue;

    // 起始日期字段编码
    private String startDateFieldKey;

    // 起始日期字段名称
    private String startDateFieldName;

    // 结束日期字段编码
    private String endDateFieldKey;

    // 结束日期字段名称
    private String endDateFieldName;

    /**
     * 日期录入类型
     */
    private int regionType = 2;

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /**
     * @return the startDateFieldKey
     */
    public String getStartDateFieldKey() {
        return startDateFieldKey != null ? startDateFieldKey : this.getKey() + "_" + "startdate";
    }

    /**
     * @param startDateFieldKey the startDateFieldKey to set
     */
    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    /**
     * @return the startDateFieldName
     */
    public String getStartDateFieldName() {
        return startDateFieldName;
    }

    /**
     * @param startDateFieldName the startDateFieldName to set
     */
    public void setStartDateFieldName(String startDateFieldName) {
        this.startDateFieldName = startDateFieldName;
    }

    /**
     * @return the endDateFieldKey
     */
    public String getEndDateFieldKey() {
        return endDateFieldKey != null ? endDateFieldKey : this.getKey() + "_" + "enddate";
    }

    /**
     * @param endDateFieldKey the endDateFieldKey to set
     */
    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    /**
     * @return the endDateFieldName
     */
    public String getEndDateFieldName() {
        return endDateFieldName;
    }

    /**
     * @param endDateFieldName the endDateFieldName to set
     */
    public void setEndDateFieldName(String endDateFieldName) {
        this.endDateFieldName = endDateFieldName;
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
