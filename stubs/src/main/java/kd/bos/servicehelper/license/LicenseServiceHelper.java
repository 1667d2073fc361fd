/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;
import stubhost.Effects;

/** Licences: the product version is "5.0"; every licence check refuses and grants no module. */
public class LicenseServiceHelper {
    private static final String REFUSED = "No licence: this stand-in of the host grants none.";

    public static String getProductVersion() {
        return "5.0";
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        Effects.record("license", "check", "performGroup", "group", groupNumber, "hasLicense", false);
        return new LicenseCheckResult(Boolean.FALSE, REFUSED);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        Effects.record("license", "check", "userInGroup", "user", userId, "group", groupId, "hasLicense", false);
        return new LicenseCheckResult(Boolean.FALSE, REFUSED);
    }

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
