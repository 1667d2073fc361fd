/*
 * Maps a yes/no text from a work-bill spreadsheet import onto one of the two enum items by
 * comparing it with each item's name. Text that matches neither item raises a business exception.
 */
package kd.ssc.task.business.workbill.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum WorkBillVisibleOrMustEnum {
    YES("是"),
    NO("否");

    private String name;

    WorkBillVisibleOrMustEnum(String name){ this.name = name; }

    public String getName() {
        return name;
    }

    /**
     * 按名称取对应的枚举项，不匹配时抛出非法输入异常
     */
    public static WorkBillVisibleOrMustEnum getVisibleOrMustItem(String name, WorkBillExcelFieldEnum excelInfoEnum) {
        for (WorkBillVisibleOrMustEnum itemEnum : WorkBillVisibleOrMustEnum.values()) {
            if (StringUtils.equals(itemEnum.getName(), name)) {
                return itemEnum;
            }
        }
        // excelInfoEnum is only used here, to name the offending column in the localized error
        // message, so it is dereferenced only when no item matched.
        throw new KDBizException(String.format(ResManager.loadKDString("%s非法输入，请选择指定类型。",
                "WorkBillImportFieldHelper_8", "ssc-task-business", new Object[0]), excelInfoEnum.getName()));
    }
}
