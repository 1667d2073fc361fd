/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.log.api;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppLogInfo {
    private Long userID;
    private Long orgID;
    private String bizAppID;
    private String bizObjID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;

    public Long getUserID() { return userID; }
    public void setUserID(Long userID) { this.userID = userID; }
    public Long getOrgID() { return orgID; }
    public void setOrgID(Long orgID) { this.orgID = orgID; }
    public String getBizAppID() { return bizAppID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public String getBizObjID() { return bizObjID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public Date getOpTime() { return opTime; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public String getClientIP() { return clientIP; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
    public String getOpName() { return opName; }
    public void setOpName(String opName) { this.opName = opName; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userID", userID);
        m.put("orgID", orgID);
        m.put("bizAppID", bizAppID);
        m.put("bizObjID", bizObjID);
        m.put("opName", opName);
        m.put("opDescription", opDescription);
        return m;
    }
}
