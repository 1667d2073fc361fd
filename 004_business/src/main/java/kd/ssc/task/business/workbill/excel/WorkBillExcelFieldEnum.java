/*
 * Lists the header columns of the work-bill field import sheet, each pairing an internal number
 * with a title localized from the ssc-task-business resources. getFieldInfoItem maps a header
 * number back to its constant and rejects any other value, so the header acts as a fixed template.
 */
package kd.ssc.task.business.workbill.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 工单Excel导入表头
 *
 */
public enum WorkBillExcelFieldEnum {

    /**
     * Each number is spelled like a property of WorkBillExcelInfo, for example fieldNumber or
     * rowNum. The first eight follow the column indexes 0 to 7 in WorkBillExcelConst; ROW_NUM and
     * FIELD_PROPERTY have no index there.
     */
    FIELD_NUMBER("fieldNumber", new MultiLangEnumBridge("字段编码", "WorkBillFieldInfoEnum_0", "ssc-task-business")),
    FIELD_NAME("fieldName", new MultiLangEnumBridge("字段名称", "WorkBillFieldInfoEnum_1", "ssc-task-business")),
    FIELD_TYPE("fieldType", new MultiLangEnumBridge("字段类型", "WorkBillFieldInfoEnum_2", "ssc-task-business")),
    IS_VISIBLE("isVisible", new MultiLangEnumBridge("显示", "WorkBillFieldInfoEnum_3", "ssc-task-business")),
    IS_MUST("isMust", new MultiLangEnumBridge("必录", "WorkBillFieldInfoEnum_4", "ssc-task-business")),
    PANEL_TYPE("panelType", new MultiLangEnumBridge("所属面板类型", "WorkBillFieldInfoEnum_5", "ssc-task-business")),
    PANEL_NUMBER("panelNumber", new MultiLangEnumBridge("面板编码", "WorkBillFieldInfoEnum_6", "ssc-task-business")),
    PANEL_NAME("panelName", new MultiLangEnumBridge("面板名称", "WorkBillFieldInfoEnum_7", "ssc-task-business")),
    ROW_NUM("rowNum", new MultiLangEnumBridge("行数", "WorkBillFieldInfoEnum_8", "ssc-task-business")),
    FIELD_PROPERTY("fieldProperty", new MultiLangEnumBridge("字段属性", "WorkBillFieldInfoEnum_9", "ssc-task-business"));


    private String number;

    private MultiLangEnumBridge bridge;

    WorkBillExcelFieldEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 根据number获取对应的item
     */
    public static WorkBillExcelFieldEnum getFieldInfoItem(String number) {
        // Scans the constants in order and returns the first whose number matches, for example
        // "panelType" gives PANEL_TYPE. It never returns null: an unknown number raises a
        // KDBizException telling the user not to change the header text or row positions.
        for (WorkBillExcelFieldEnum itemEnum : values()) {
            if (StringUtils.equals(itemEnum.getNumber(), number)){
                return itemEnum;
            }
        }
        throw new KDBizException(ResManager.loadKDString("请勿修改表头的内容和行位置，否则将造成数据解析异常。", "WorkBillFieldInfoEnum_10", "ssc-task-business", new Object[0]));
    }

    /**
     * The title is loaded through the bridge on each call rather than stored, so the text comes
     * from the resources at call time.
     */
    public String getName(){
        return bridge.loadKDString();
    }
}
