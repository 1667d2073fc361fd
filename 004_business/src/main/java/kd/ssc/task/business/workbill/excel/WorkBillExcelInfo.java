/*
 * Carries one parsed row of the work-bill field import sheet: each cell as raw text plus the sheet
 * row number. The class itself checks and converts nothing. Yes/no cells stay as Chinese text and
 * the type cell stays as a label. Turning them into types or flags goes through WorkBillExcelConst
 * and WorkBillExcelFieldTypeEnum.
 */
package kd.ssc.task.business.workbill.excel;

public class WorkBillExcelInfo {
    /**
     * As an int, rowNum reads 0 until setRowNum is called, while the string fields stay null until
     * set.
     */
    private int rowNum;
    private String fieldNumber;
    private String fieldName;
    /**
     * Holds the cell text as typed, a Chinese label such as "整数";
     * WorkBillExcelFieldTypeEnum.getFieldTypeItem turns a label into a type.
     */
    private String fieldType;
    /**
     * Kept as text rather than boolean; WorkBillExcelConst defines YES as "是" and NO as "否" for
     * these cells.
     */
    private String isVisible;
    private String isMust;
    private String panelType;
    private String panelNumber;
    private String panelName;
    private String fieldProperty;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    public String getPanelNumber() {
        return panelNumber;
    }

    public void setPanelNumber(String panelNumber) {
        this.panelNumber = panelNumber;
    }

    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    public String getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(String isVisible) {
        this.isVisible = isVisible;
    }

    public String getIsMust() {
        return isMust;
    }

    public void setIsMust(String isMust) {
        this.isMust = isMust;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(String fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    @Override
    public String toString() {
        // Prints every field, quoting the strings; a null field appears as 'null' inside the
        // quotes.
        return "WorkBillExcelInfo{" +
                "rowNum=" + rowNum +
                ", fieldNumber='" + fieldNumber + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", isVisible='" + isVisible + '\'' +
                ", isMust='" + isMust + '\'' +
                ", panelType='" + panelType + '\'' +
                ", panelNumber='" + panelNumber + '\'' +
                ", panelName='" + panelName + '\'' +
                ", fieldProperty='" + fieldProperty + '\'' +
                '}';
    }
}
