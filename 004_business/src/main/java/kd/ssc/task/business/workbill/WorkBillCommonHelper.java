/*
 * Static helpers for work bill code. They trim four-part version numbers, build the current ISV
 * prefix, and locate the extension app of the business app numbered "ssc" through ExtAppUtil. They
 * also collect platform version strings and normalize numbers with the ISV prefix.
 */
package kd.ssc.task.business.workbill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkBillCommonHelper {

    protected static final String SYSTEM_TYPE = "ssc-task-business";

    protected static final String CS_VERSION = "csVersion";

    protected static final String CSS_VERSION = "cssVersion";

    /**
     * 四段版本号去掉末级，示例 1.2.3.4 去除成 1.2.3
     * cosmic_bos 是标准版，constellation_ 的是云服务化
     */
    protected static String removeLastVersion(String str) {
        if (StringUtils.isNotEmpty(str)) {
            String[] split = str.split("\\.");
            if (split.length == 4) {
                str= String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return str;
    }


    // 获取第三方ISV前缀
    public static String getIsvPrefix() {
        // The ISV id is lower-cased and joined with an underscore, so an id "ABC" gives "abc_".
        String isvInfo = ISVService.getISVInfo().getId().toLowerCase();
        return isvInfo + "_";
    }


    protected static String getExtBizAppId() {
        QFilter numberFilter = new QFilter("number", "=", "ssc");
        DynamicObject metaInfo = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                "fid,bizcloud,number", new QFilter[]{numberFilter});

        String bizCloudId = metaInfo.getString("bizcloud");
        String bizAppId = metaInfo.getString("id");

        // Returns the extension app id, creating the app if needed, or null when ExtAppUtil cannot
        // find or create it.
        return ExtAppUtil.getExtApp(bizCloudId, bizAppId);
    }

    protected static Map<String, String> queryVersionInfo() {
        List<Version> versions = VersionService.getVersionInfos();
        Map<String, String> versionMap = new HashMap<>();
        // Later matches overwrite earlier ones, so when several constellation_ products are
        // listed, the last one sets cssVersion.
        for (Version version : versions) {
            // 获取标准版本，标准产品编码cosmic_bos
            if ("cosmic_bos".equals(version.getProductNumber())) {
                versionMap.put(CS_VERSION, removeLastVersion(version.getVersion()));
            }
            // 获取云服务版本
            else if (version.getProductNumber().startsWith("constellation_")) {
                versionMap.put(CSS_VERSION, removeLastVersion(version.getVersion()));
            }
        }
        return versionMap;
    }

    protected static String amendNumber(String original, String isvPrefix) {
        // Spaces are removed and the text is lower-cased before the prefix check, so " Ab C" with
        // prefix "isv_" gives "isv_abc", while "isv_x" stays as is. The check is case-sensitive,
        // so an upper-case prefix is always added.
        String result = original.replace(" ", "").toLowerCase(Locale.ENGLISH);
        if (!result.startsWith(isvPrefix)) {
            result = isvPrefix + result;
        }
        return result;
    }

}
