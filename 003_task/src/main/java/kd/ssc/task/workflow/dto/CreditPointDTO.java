/*
 * Carries one bill's identity and its scoring user to the credit service as a serializable bean
 * with plain accessors; toString prints every field for logs.
 */
package kd.ssc.task.workflow.dto;

import java.io.Serializable;

/**
 * 信用加减分的单据信息，以 JSON 交给信用服务：单据id（billId）、单据实体编码（billNumber，
 * 即绑定单据的实体标识）、单据编号（billNo）、信用主体用户（userId，-1 表示没有可计分的用户）
 * 以及对应的历史任务（hisTaskId，0 表示未指定）。
 */
public class CreditPointDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String billId;
    private String billNumber;
    private String billNo;
    /**
     * Starts at -1 so that a DTO built with the no-argument constructor reads as having no user to
     * score until setUserId is called.
     */
    private long userId = -1L;
    /**
     * Neither constructor sets this, so it stays 0 unless setHisTaskId is called.
     */
    private long hisTaskId;

    public CreditPointDTO() {
    }

    /**
     * Fills the four bill and user fields only; hisTaskId keeps its default of 0.
     */
    public CreditPointDTO(String billId, String billNumber, String billNo, long userId) {
        this.billId = billId;
        this.billNumber = billNumber;
        this.billNo = billNo;
        this.userId = userId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getHisTaskId() {
        return hisTaskId;
    }

    public void setHisTaskId(long hisTaskId) {
        this.hisTaskId = hisTaskId;
    }

    @Override
    public String toString() {
        return "CreditPointDTO{billId=" + billId + ", billNumber=" + billNumber + ", billNo=" + billNo
                + ", userId=" + userId + ", hisTaskId=" + hisTaskId + '}';
    }
}
