/*
 * Guards form opening by product license. checkFeatureLicense checks one feature code and, when it
 * is not licensed, cancels the PreOpenFormEventArgs with a message chosen by code and version.
 * checkGroupLicense5_0 sends every version other than 1.0 to 3.0 to checkLicense, which needs both
 * a group license for the current user and the form's app among the licensed modules. Denial is
 * reported only by setting the cancel message and cancel flag on the event.
 */
package kd.ssc.task.util;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @des 判断产品版本以及License允许的范围
 *
 */

public class SscLicenseUtil {
    // license中共享智能审核助手的编码
    public static final String PRO_SSC_IAA = "PRO_SSC_IAA";

    public static void checkFeatureLicense(String featureLicNum, PreOpenFormEventArgs e) {
        String version = LicenseServiceHelper.getProductVersion();
        // 3.0及以下版本不校验
        if ("3.0".compareTo(version) >= 0) {
            return;
        }
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(featureLicNum);

        boolean hasLicenseRight = checkResult.getHasLicense();
        if (!hasLicenseRight) {
            // The message depends on the feature code; for PRO_SSC_SCS the wording also depends on
            // whether the version equals "4.0".
            switch (featureLicNum) {
                case "PRO_SSC_SCS":
                    if ("4.0".equalsIgnoreCase(version)) {
                        e.setCancelMessage(ResManager.loadKDString("没有购买智能客服的许可，请联系管理员处理。", "SscLicenseUtil_1", "ssc-task-common", new Object[0]));
                        e.setCancel(true);
                    } else {
                        e.setCancelMessage(ResManager.loadKDString("没有购买共享客服机器人的许可，请联系管理员处理。", "SscLicenseUtil_5", "ssc-task-common", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                case PRO_SSC_IAA:
                    e.setCancelMessage(ResManager.loadKDString("没有购买共享智能审核助手的许可，请联系管理员处理。", "SscLicenseUtil_6", "ssc-task-common", new Object[0]));
                    e.setCancel(true);
                    break;
                default:
                    e.setCancelMessage(ResManager.loadKDString("没有购买许可，请联系管理员处理。", "SscLicenseUtil_3", "ssc-task-common", new Object[0]));
                    e.setCancel(true);
                    break;
            }

        }
    }

    /**
     * 校验所打开的页面是否在 SSC的License允许的范围内.
     *
     * @param e 打开表单事件
     * @return true 有权限 false 无权限
     */
    public static boolean checkGroupLicense5_0(PreOpenFormEventArgs e, String metaNumber) {
        String version = LicenseServiceHelper.getProductVersion();
        // Versions "1.0" to "3.0" pass without checks; every other value, including unlisted ones,
        // goes through checkLicense.
        switch (version) {
            case "1.0":
            case "2.0":
            case "3.0":
                break;
            case "4.0":
            case "5.0":
            default:
                return checkLicense(e, metaNumber);

        }
        return true;
    }

    private static boolean checkLicense(PreOpenFormEventArgs e, String metaNumber) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(metaNumber);
        String appId = entityType.getAppId();

        // Checks the current user's membership in the fixed license group id given here, then
        // loads the set of licensed module ids.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userId, 401L);
        Set<String> modules = LicenseServiceHelper.getLicenseModules();
        // If either lookup yields null, the open is cancelled with a message holding the user id
        // and both values.
        if (checkResult == null || modules == null) {
            e.setCancelMessage(String.format("License Exception: userId = %s, checkResult = %s, modules = %s", userId, checkResult, modules));
            e.setCancel(true);
            return false;
        }
        String appInfoId = AppMetadataCache.getAppInfo(appId).getId();
        // Access needs both the group license and the app's id among the licensed modules;
        // otherwise the message below is chosen by whether the app id is "ssc", ignoring case.
        if (checkResult.getHasLicense() && modules.contains(appInfoId)) {
            return true;
        }
        // cancel this event
        if ("ssc".equalsIgnoreCase(appId)) {
            e.setCancelMessage(ResManager.loadKDString("没有财务+供应链+制造分组中共享任务中心应用许可，请联系管理员。", "SscLicenseUtil_7", "ssc-task-common", new Object[0]));
        } else {
            e.setCancelMessage(ResManager.loadKDString("没有财务+供应链+制造分组中共享运营管理应用许可，请联系管理员。", "SscLicenseUtil_4", "ssc-task-common", new Object[0]));
        }
        e.setCancel(true);
        return false;
    }
}
