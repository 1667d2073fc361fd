/*
 * Maps the four one-letter voucher bill status codes, A to D, to localized display names, with
 * getValue as the reverse lookup from a code.
 */
package kd.ssc.Voucher.enums;

import kd.bos.dataentity.resource.ResManager;

public enum  VoucherBillStatusEnum {

    /**
     * Each name is loaded through ResManager, with its resource key and the ssc-task-common
     * project, when the enum class is initialized, and it stays fixed after that.
     */
    DRAFT_STATUS(getDRAFT(), "A"),
    SUBMIT_STATUS(getSUBMIT(), "B"),
    APPROVED_STATUS(getAPPROVED(),"C"),
    DISCARD_STATUS(getDISCARD(),"D");


    private String name;
    private String code;

    VoucherBillStatusEnum(String name, String code){
        this.name = name;
        this.code = code;
    }

    /**
     * Scans the constants in declaration order and returns null for a code that matches none,
     * including a null code, because equals is called on the constant's own code.
     */
    public static VoucherBillStatusEnum getValue(String code){
        for(VoucherBillStatusEnum statusEnum : VoucherBillStatusEnum.values()){
            if(statusEnum.getCode().equals(code)){
                return statusEnum;
            }
        }
        return null;
    }

    private static String getDRAFT() {
        return ResManager.loadKDString("暂存", "VoucherBillStatusEnum_0", "ssc-task-common");
    }

    private static String getSUBMIT() {
        return ResManager.loadKDString("已提交", "VoucherBillStatusEnum_1", "ssc-task-common");
    }

    private static String getAPPROVED() {
        return ResManager.loadKDString("已审核", "VoucherBillStatusEnum_2", "ssc-task-common");
    }

    private static String getDISCARD() {
        return ResManager.loadKDString("已作废", "VoucherBillStatusEnum_3", "ssc-task-common");
    }

    public String getName() {
        return name;
    }

    /**
     * Each constant is a single shared instance, so a setter changes the name or code that every
     * later caller sees, and setCode also changes what getValue matches.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
