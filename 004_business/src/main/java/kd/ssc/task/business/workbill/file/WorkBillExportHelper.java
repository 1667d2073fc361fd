/*
 * Packs selected work bill records into one zip download. Each record loaded from ssc_billmanger
 * adds an entity file URL and a form metadata file URL. A single version XML URL is added after
 * the loop, and the temp file cache compresses every gathered URL into one archive. The static
 * helpers for the app id, version and prefix lookups are inherited from the parent class.
 */
package kd.ssc.task.business.workbill.file;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.business.workbill.WorkBillCommonHelper;
import kd.ssc.task.business.workbill.pojo.WorkBillVersionInfo;
import kd.ssc.workbill.util.EntityJsonTransferUtil;
import kd.ssc.workbill.util.MetaDataFileUtil;
import kd.ssc.workbill.util.XmlUtil;

public class WorkBillExportHelper extends WorkBillCommonHelper {

    private static final String SYSTEM_TYPE = "ssc-task-business";

    public static String exportWorkBill(List<Long> ids) {
        DynamicObject[] workBillDyns = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("ssc_billmanger"));
        String extBizAppId = getExtBizAppId();
        // The initial capacity is only a hint: the list ends with 2n+1 URLs for n loaded records,
        // for example 7 for 3 records.
        List<String> urls = new ArrayList<>(8);
        for (DynamicObject workBillDyn : workBillDyns) {
            String bizNum = workBillDyn.getString("number");
            // The record number doubles as the form number, and the resolved form id feeds the
            // metadata export below.
            String bizId = MetadataDao.getIdByNumber(bizNum, MetaCategory.Form);

            String entityFileUrl = EntityJsonTransferUtil.exportEntityFile(bizNum, workBillDyn);
            String metaDataFileUrl = MetaDataFileUtil.exportMetaData(extBizAppId, bizId, bizNum);
            urls.add(entityFileUrl);
            urls.add(metaDataFileUrl);
        }
        // 导出版本
        urls.add(getVersionXmlUrl());
        return CacheFactory.getCommonCacheFactory().getTempFileCache().compress(getExportFileName() + ".zip", urls.toArray(new String[0]), 5000);
    }

    /**
     * 生成版本xml地址
     */
    private static String getVersionXmlUrl() {
        WorkBillVersionInfo versionInfo = new WorkBillVersionInfo();
        // Each version comes from a map lookup, so a key absent from the map leaves that field
        // null.
        Map<String, String> versionMap = queryVersionInfo();
        versionInfo.setCsVersion(versionMap.get("csVersion"));
        versionInfo.setCcsVersion(versionMap.get("cssVersion"));
        versionInfo.setPrefix(getIsvPrefix());

        return XmlUtil.getDownloadUrl("version", versionInfo);
    }

    private static String getExportFileName() {
        String fileName = ResManager.loadKDString("引出数据_共享工单引入模板_", "WorkBillExportHelper_0", SYSTEM_TYPE);
        Date now = new Date();
        // The pattern gives ten digits (month, day, hour, minute, second) and no year, so names
        // made a year apart can collide.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        return fileName + format.format(now);
    }

}
