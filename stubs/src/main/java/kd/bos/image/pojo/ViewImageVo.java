/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.image.pojo;

public class ViewImageVo {
    private String billId;
    private String userId;
    private String userName;
    private String url;
    private String message;

    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
