/*
 * Settings shared by the date, create-date and modify-date configurations. They hold optional
 * minimum and maximum dates as strings, a time-zone conversion type starting at 0, a related
 * organisation id, and an entry type starting at 2.
 */
package kd.ssc.task.business.workbill.fieldcfg;

public class DateTimeFieldCfg extends FieldApCfg {

    /**
     * 最小日期
     */
    private String minDate;
    /**
     * 最大日期
     */
    private String maxDate;
    /**
     * 时区转换类型
     */
    private int timeZoneTransType = 0;
    /**
     * 关联组织ID
     */
    private String relateOrg;

    /**
     * 日期录入类型
     */
    private int regionType = 2;

    /**
     * Null unless set; kept as plain text, with no parsing or comparison against maxDate in this
     * class.
     */
    public String getMinDate() {
        return minDate;
    }

    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    public String getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
