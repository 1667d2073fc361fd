package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 时间范围字段配置
 *
 *
 */
public class TimeRangeFieldCfg extends FieldApCfg {

    // 起始日期字段编码
    private String startDateFieldKey;

    // 起始日期字段名称
    private String startDateFieldName;

    // 结束日期字段编码
    private String endDateFieldKey;

    // 结束日期字段名称
    private String endDateFieldName;

    /**
     * @return the startDateFieldKey
     */
    public String getStartDateFieldKey() {
        return startDateFieldKey;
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
        return endDateFieldKey;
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
}
