/*
 * Bill statuses draft, submitted and audited, coded "A", "B" and "C", each with a multi-language
 * caption.
 */
package kd.ssc.task.common;

import kd.ssc.enums.MultiLangEnumBridge;

public enum BillStatus {
    // 状态
    TEMPSTORAGE("A", new MultiLangEnumBridge("暂存", "BillStatus_0", "ssc-task-formplugin")),
    SUBMIT("B", new MultiLangEnumBridge("提交", "BillStatus_1", "ssc-task-formplugin")),
    AUDIT("C", new MultiLangEnumBridge("审核", "BillStatus_2", "ssc-task-formplugin"));

    private String status;
    private MultiLangEnumBridge bridge =null;
    BillStatus(String status,MultiLangEnumBridge bridge){
        this.status=status;
        this.bridge=bridge;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The name is loaded from the bridge on each call, not kept as a field.
     */
    public String getName(){
        return bridge.loadKDString();
    }
}
