/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewNumber;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}
