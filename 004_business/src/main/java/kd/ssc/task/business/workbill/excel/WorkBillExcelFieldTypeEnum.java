/*
 * Maps the Chinese field-type labels a user picks in the import sheet to field-type numbers such
 * as "Text" or "Amount". getFieldTypeItem matches on the label, not the number, and rejects any
 * label outside this list.
 */
package kd.ssc.task.business.workbill.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 *  字段类型
 *
 */
public enum WorkBillExcelFieldTypeEnum {
    TEXT("单行文本", "Text"),
    INTEGER("整数", "Integer"),
    DECIMAL("小数", "Decimal"),
    TEXTAREA("多行文本", "TextArea"),
    LARGETEXT("大文本(blob)", "LargeText"),
    DATE("日期", "Date"),
    DATETIME("日期+时间", "DateTime"),
    BASEDATA("基础资料", "Basedata"),
    CHECKBOX("布尔", "CheckBox"),
    ASSISTANT("辅助资料", "Assistant"),
    COMBO("下拉列表", "Combo"),
    ORG("组织", "Org"),
    CUSTOMER("客户", "Customer"),
    SUPPLIER("供应商", "Supplier"),
    MATERIEL("物料", "Materiel"),
    CURRENCY("币别", "Currency"),
    USER("用户", "User"),
    AMOUNT("金额", "Amount");

    private String name;
    private String number;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    WorkBillExcelFieldTypeEnum(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * 根据name获取对应的item
     */
    public static WorkBillExcelFieldTypeEnum getFieldTypeItem(String name) {
        // Only labels are compared, so "日期+时间" returns DATETIME with number "DateTime", while
        // passing "DateTime" itself fails. The error message is formatted with the localized title
        // of the FIELD_TYPE column.
        for (WorkBillExcelFieldTypeEnum itemEnum : values()) {
            if (StringUtils.equals(itemEnum.getName(), name)) {
                return itemEnum;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%s非法输入，请选择指定类型。", "WorkBillImportFieldHelper_8", "ssc-task-business", new Object[0]), WorkBillExcelFieldEnum.FIELD_TYPE.getName()));
    }
}
