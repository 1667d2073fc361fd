/*
 * Picks a permission reader by terminal app id: the PC web reader for the PC chatbot, and the YZJ
 * reader for the YZJ, native and app chatbot ids. It returns that reader's permission map for the
 * user. The long overload treats the user as a PC web user.
 */
package kd.ssc.smartcs.util;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.smartcs.enums.TerminalAppEnum;
import kd.ssc.smartcs.userperm.AbstractUserAccessPerm;
import kd.ssc.smartcs.userperm.PcWebUserAcessPerm;
import kd.ssc.smartcs.userperm.YZJUserAcessPerm;

/**
 * 后台获取用户的权限信息
 */
public class SmartcsUserAccessPermHelper {

    private static final Log log = LogFactory.getLog(SmartcsUserAccessPermHelper.class);

    /**
     * @param terminalAppId 终端标识appId
     * @param userId 用户id
     * @return 用户权限信息；不支持的终端返回 null
     */
    public static Map<String, Object> getPermSSCAndRole(String terminalAppId, String userId) {
        AbstractUserAccessPerm userPerm;
        // The constant's app id is on the left of equals, so a null terminalAppId matches no
        // branch and falls through to the null return.
        if (TerminalAppEnum.PC_CHATBOT.getAppId().equals(terminalAppId)) {
            userPerm = new PcWebUserAcessPerm();

        } else if (TerminalAppEnum.YZJ_CHATBOT.getAppId().equals(terminalAppId)
                || TerminalAppEnum.NATIVE_CHATBOT.getAppId().equals(terminalAppId)
                || TerminalAppEnum.APP_CHATBOT.getAppId().equals(terminalAppId) ) {
            userPerm = new YZJUserAcessPerm();

        } else {
            // Unsupported terminals are logged with both ids and get null, which callers must
            // handle.
            log.info(String.format("只支持云之家原生小K和云之家轻应用小K。 terminalAppId = %s, userId = %s", terminalAppId, userId));
            return null;
        }

        return userPerm.getPermInfo(userId);
    }

    /**
     * 这里按照PC网页的形式处理
     */
    public static Map<String, Object> getPermSSCAndRole(long userId) {
        // The numeric id becomes its decimal string, for example 42 gives "42".
        return getPermSSCAndRole(TerminalAppEnum.PC_CHATBOT.getAppId(), String.valueOf(userId));
    }
}
