/*
 * Maps a user id to a platform user id by finding the bos_user row whose useropenid equals it and
 * returning that row's id.
 */
package kd.ssc.smartcs.userperm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class YZJUserAcessPerm extends AbstractUserAccessPerm {

    private static final Log log = LogFactory.getLog(YZJUserAcessPerm.class);

    @Override
    long convert2KDCCUserId(String userId) {
        // Stays 0 when no row matches, which makes getPermInfo return null; the miss is only
        // logged.
        long kdccUserId = 0;
        QFilter openIdFil = new QFilter("useropenid", "=", userId);
        DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{openIdFil});
        if (userObj != null) {
            kdccUserId = userObj.getLong("id");
        } else {
            log.error("未找到云之家openId为" + userId + "的苍穹用户");
        }
        return kdccUserId;
    }
}
