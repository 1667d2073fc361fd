/*
 * Tags business bill fields as mapped or unmapped through the string codes "0" and "1".
 */
package kd.ssc.smartApproval.enums;

/**
 * 业务单据字段映射类型枚举
 * */
public enum BillFieldMappedTypeEnum {

    Mapped("0"),//已经映射关系的字段
    UnMapped("1");//未映射关系的字段

    private String value ;
    private  BillFieldMappedTypeEnum(String val){
        this.value = val;
    }
    public String getValue(){
        return this.value;
    }
}
