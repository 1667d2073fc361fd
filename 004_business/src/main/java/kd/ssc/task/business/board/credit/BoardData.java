/*
 * Carries the business-type details resolved for one board entry key: the referenced record's id
 * and localized name, plus the configured field path and referenced entity.
 */
package kd.ssc.task.business.board.credit;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * 记录单据映射的基础资料数据
 *
 */
class BoardData  {
    /**
     * Taken from the referenced record's id; stays null when the bill's configured field holds no
     * value.
     */
    private Object bizTypeId;
    /**
     * Set only when the referenced record's name property casts to OrmLocaleValue.
     */
    private OrmLocaleValue fieldName;
    private String fieldNumber;
    /**
     * Copied as-is from the configuration's fieldentitynumber value.
     */
    private Object fieldEntityNumber;

    public Object getBizTypeId() {
        return bizTypeId;
    }

    public void setBizTypeId(Object bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public OrmLocaleValue getFieldName() {
        return fieldName;
    }

    public void setFieldName(OrmLocaleValue fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Object getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public void setFieldEntityNumber(Object fieldEntityNumber) {
        this.fieldEntityNumber = fieldEntityNumber;
    }
}
