/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String billNo;
    private String billType;
    private String imageNo;
    private String imageState;

    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillType() { return billType; }
    public void setBillType(String billType) { this.billType = billType; }
    public String getImageNo() { return imageNo; }
    public void setImageNo(String imageNo) { this.imageNo = imageNo; }
    public String getImageState() { return imageState; }
    public void setImageState(String imageState) { this.imageState = imageState; }
}
