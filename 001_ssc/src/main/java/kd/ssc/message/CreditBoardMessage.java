/*
 * A serializable message that names the centre, bill type and field a credit board refresh is for,
 * plus the page to work on. The five-argument constructor fills only the identity fields, so
 * pageIndex and pageSize stay 0 until their setters are called, and a sender must set them for
 * each page it asks for.
 */
package kd.ssc.message;

import java.io.Serializable;

/**
 * Asks the credit board consumer to refresh one page of a shared service centre's credit board
 * data for a bill type and one of its fields.
 */
public class CreditBoardMessage implements Serializable {

    /**
     * Fixed version id for Java serialization; if the fields change without keeping the versions
     * compatible, messages serialized by the older class may no longer be readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object, so the id travels in whatever type the sender passed, and it must itself be
     * serializable or null for the message to serialize.
     */
    private Object sscId;
    private String billTypeNumber;
    private String fieldNumber;
    private String fieldName;
    /**
     * Also an Object; like sscId it has to be serializable or null.
     */
    private Object fieldEntityNumber;
    private int pageIndex;
    private int pageSize;

    /**
     * With this constructor and the setters, a message can be built field by field, including the
     * paging fields.
     */
    public CreditBoardMessage() {
    }

    public CreditBoardMessage(Object sscId, String billTypeNumber, String fieldNumber, String fieldName,
                              Object fieldEntityNumber) {
        this.sscId = sscId;
        this.billTypeNumber = billTypeNumber;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.fieldEntityNumber = fieldEntityNumber;
    }

    public Object getSscId() {
        return sscId;
    }

    public void setSscId(Object sscId) {
        this.sscId = sscId;
    }

    public String getBillTypeNumber() {
        return billTypeNumber;
    }

    public void setBillTypeNumber(String billTypeNumber) {
        this.billTypeNumber = billTypeNumber;
    }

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

    public Object getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public void setFieldEntityNumber(Object fieldEntityNumber) {
        this.fieldEntityNumber = fieldEntityNumber;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
