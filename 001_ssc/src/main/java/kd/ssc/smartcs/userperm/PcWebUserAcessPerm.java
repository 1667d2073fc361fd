/*
 * Treats the user id as a numeric string; non-numeric or null input yields 0, so getPermInfo
 * returns null.
 */
package kd.ssc.smartcs.userperm;

import org.apache.commons.lang3.math.NumberUtils;

public class PcWebUserAcessPerm extends AbstractUserAccessPerm {
    @Override
    long convert2KDCCUserId(String userId) {
        return NumberUtils.toLong(userId, 0);
    }
}
