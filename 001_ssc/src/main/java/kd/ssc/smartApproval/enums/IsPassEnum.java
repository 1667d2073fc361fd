/*
 * Represents a pass or fail outcome with a string code, a localized label and a status icon key,
 * and getEnumByCode maps a stored code back to its constant.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

public enum IsPassEnum {

    pass("1",new MultiLangEnumBridge("通过","IsPassEnum_0","ssc-task-common"),"/icons/pc/state/success_28_28.png"),
    unPass("0",new MultiLangEnumBridge("不通过","IsPassEnum_1","ssc-task-common"),"/icons/pc/state/warning34_34.png");

    private String code;
    private MultiLangEnumBridge bridge;
    private String imageKey;



    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    private IsPassEnum(String code,MultiLangEnumBridge bridge,String imageKey){
        this.code = code;
        this.bridge=bridge;
        this.imageKey=imageKey;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImageKey(){return imageKey;}

    public String getText(){
        return  bridge.loadKDString();
    }

    /**
     * Scans pass and then unPass and stops at the first equal code, so "1" gives pass and "0"
     * gives unPass. A null or any other code leaves the result null.
     */
    public static IsPassEnum getEnumByCode(String code){
        IsPassEnum matchEnum = null;
        for (IsPassEnum isPass:values()){
            if (isPass.code.equals(code)){
                matchEnum = isPass;
                break;
            }
        }
        return  matchEnum;
    }
}
