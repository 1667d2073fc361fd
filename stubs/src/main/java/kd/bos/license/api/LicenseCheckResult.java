/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.license.api;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
