/*
 * Carries a business bill id, an sscid and a bindBill text. Both constructors and all setters
 * replace null with 0L or an empty string, so the getters never return null.
 */
package kd.ssc.task.dto;

public class SynBailedOrgDTO {

    private Long bizBillId;
    private Long sscid;
    private String bindBill;

    /**
     * Starts with the same values that null inputs are replaced with.
     */
    public SynBailedOrgDTO() {
        this.bizBillId = 0L;
        this.sscid = 0L;
        this.bindBill = "";
    }

    public SynBailedOrgDTO(Long bizBillId, Long sscid, String bindBill) {
        this.bizBillId = bizBillId == null ? Long.valueOf(0L) : bizBillId;
        this.sscid = sscid == null ? Long.valueOf(0L) : sscid;
        this.bindBill = bindBill == null ? "" : bindBill;
    }

    public Long getBizBillId() {
        return this.bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId == null ? Long.valueOf(0L) : bizBillId;
    }

    public Long getSscid() {
        return this.sscid;
    }

    public void setSscid(Long sscid) {
        this.sscid = sscid == null ? Long.valueOf(0L) : sscid;
    }

    public String getBindBill() {
        return this.bindBill;
    }

    public void setBindBill(String bindBill) {
        this.bindBill = bindBill == null ? "" : bindBill;
    }

    @Override
    public String toString() {
        return "SynBailedOrgDTO{" +
                "bizBillId=" + bizBillId +
                ", sscid=" + sscid +
                ", bindBill='" + bindBill + '\'' +
                '}';
    }
}
