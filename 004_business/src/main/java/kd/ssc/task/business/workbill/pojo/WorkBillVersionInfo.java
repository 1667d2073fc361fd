/*
 * Serializable holder for three strings named csVersion, ccsVersion and prefix, each with a getter
 * and setter. toString prints all three, each in single quotes.
 */
package kd.ssc.task.business.workbill.pojo;

import java.io.Serializable;

public class WorkBillVersionInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -5455017687454708039L;
    private String csVersion;
    private String ccsVersion;
    private String prefix;

    public WorkBillVersionInfo() {
    }

    public String getCsVersion() {
        return this.csVersion;
    }

    public void setCsVersion(String csVersion) {
        this.csVersion = csVersion;
    }

    public String getCcsVersion() {
        return this.ccsVersion;
    }

    public void setCcsVersion(String ccsVersion) {
        this.ccsVersion = ccsVersion;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String toString() {
        return "WorkBillVersionInfo{csVersion='" + this.csVersion + '\'' + ", ccsVersion='" + this.ccsVersion + '\'' + ", prefix='" + this.prefix + '\'' + '}';
    }
}
