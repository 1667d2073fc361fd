/*
 * Lists the two panel types a sheet row may name. Each carries a display name for matching
 * spreadsheet text, a stored value written into rows after conversion, and the longest panel code
 * allowed including the developer prefix.
 */
package kd.ssc.task.business.workbill.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 工单面板类型
 *
 */
public enum WorkBillPanelTypeEnum {
    ENTRY("分录面板", "1", 20),
    GENERAL("普通面板", "0", 25);

    private String name;
    private String value;
    // 面板编码最大长度(包含开发商前缀)
    private int maxLength;

    WorkBillPanelTypeEnum(String name, String value, int maxLength) {
        this.name = name;
        this.value = value;
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches by display name, not by stored value, so "0" or "1" fails; any unmatched text throws
     * KDBizException naming the panel type column.
     */
    public static WorkBillPanelTypeEnum getPanelTypeItem(String name) {
        for (WorkBillPanelTypeEnum itemEnum : values()) {
            if (StringUtils.equals(itemEnum.getName(), name)) {
                return itemEnum;
            }
        }
        throw new KDBizException(
                String.format(
                        ResManager.loadKDString("%s非法输入，请选择指定类型。",
                                "WorkBillImportFieldHelper_8", "ssc-task-business"),
                        WorkBillExcelFieldEnum.PANEL_TYPE.getName()
                )
        );
    }
}
