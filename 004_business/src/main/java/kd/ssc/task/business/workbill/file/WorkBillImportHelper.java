/*
 * Imports a zip package of work bills in two passes over the same cached file. The first pass
 * collects the version .xml, the .dts entity files keyed by bill number and the names of the
 * nested .zip metadata files. It then checks that the version matches this environment and that
 * entity numbers and metadata names pair up one to one. Each entity is then inserted, or copied
 * onto the existing ssc_billmanger record after a backup clone is kept. The second pass imports
 * metadata for bills that saved without error; a failed metadata result deletes a newly inserted
 * bill or restores the backup. Error messages from both stages are returned together.
 */
package kd.ssc.task.business.workbill.file;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.workbill.WorkBillCommonHelper;
import kd.ssc.task.business.workbill.pojo.WorkBillVersionInfo;
import kd.ssc.workbill.util.EntityJsonTransferUtil;
import kd.ssc.workbill.util.MetaDataFileUtil;
import kd.ssc.workbill.util.XmlUtil;

/**
 * 工单导入类
 */
public class WorkBillImportHelper extends WorkBillCommonHelper {

    private static final Log log = LogFactory.getLog(WorkBillImportHelper.class);

    /**
     * 导入文件逻辑类
     *
     * @param attachmentUrl 所选文件暂存于的file服务路径
     * @param useOrgId 使用组织
     * @return 工单错误信息
     */
    public static List<String> importZipFile(String attachmentUrl, Long useOrgId) {
        // entityMap and metaDataNames are filled as side effects of getImportFileInfo, and
        // checkFileValid runs before anything is saved, so a malformed package aborts without
        // touching any stored bill.
        Map<String, DynamicObject> entityMap = new HashMap<>(8);
        Set<String> metaDataNames = new HashSet<>();
        WorkBillVersionInfo versionInfo = getImportFileInfo(attachmentUrl, entityMap, metaDataNames);
        checkFileValid(entityMap.keySet(), metaDataNames, versionInfo);
        // Receives a pre-update clone only for bills that already existed locally and were saved;
        // checkResultMap treats a missing entry as a bill inserted by this import.
        Map<String, DynamicObject> existDynObjMap = new HashMap<>(8);
        Map<String, String> entityErrorMsgMap = loopImportEntity(entityMap, existDynObjMap, useOrgId);
        // The zip is read a second time because a ZipInputStream can be walked only once. Bills
        // whose entity import failed are passed in so that their metadata is skipped.
        Map<String, String> metaDataImportResultMap = loopImportMetaData(attachmentUrl, entityErrorMsgMap);
        List<String> metaDataErrorMsgList = checkResultMap(metaDataImportResultMap, existDynObjMap);
        // Metadata errors come first, then entity errors; entity messages carry no bill number
        // because only the map values are added.
        metaDataErrorMsgList.addAll(entityErrorMsgMap.values());
        return metaDataErrorMsgList;
    }

    /**
     * 循环导入工单实体对象数据
     *
     * @param entityMap 工单数据map
     * @param existDynObjMap 本地已存在的工单对象备份map
     * @param useOrgId 使用组织
     * @return map
     */
    private static Map<String, String> loopImportEntity(Map<String, DynamicObject> entityMap, Map<String, DynamicObject> existDynObjMap, Long useOrgId) {
        Map<String, String> errMsgMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> entry : entityMap.entrySet()) {
            String importWorkBillNum = entry.getKey();
            // A result of 0 means no local bill has this number, which selects the insert path
            // instead of the update path.
            Long workBillId = queryExistWorkBillId(importWorkBillNum);
            if (workBillId == 0L) {
                Map<String, String> insertErrorMsgMap = insertWorkBillDynObj(entry, useOrgId);
                errMsgMap.putAll(insertErrorMsgMap);
                continue;
            }
            Map<String, String> updateErrorMsgMap = updateWorkBillDynObj(entry, workBillId, existDynObjMap, useOrgId);
            errMsgMap.putAll(updateErrorMsgMap);
        }
        return errMsgMap;
    }

    /**
     * 更新工单对象
     *
     * @param entry 循环map数据对象
     * @param workBillId 本地工单id
     * @param existDynObjMap 本地已存在的工单对象备份map
     * @param useOrgId 使用组织
     * @return map
     */

    private static Map<String, String> updateWorkBillDynObj(Map.Entry<String, DynamicObject> entry, Long workBillId, Map<String, DynamicObject> existDynObjMap, Long useOrgId) {
        Map<String, String> errMsgMap = new HashMap<>();
        String importWorkBillNum = entry.getKey();
        DynamicObject importWorkBillDynObj = entry.getValue();
        DynamicObject localDynObj = BusinessDataServiceHelper.loadSingle(workBillId, "ssc_billmanger");
        // The clone is taken from the freshly loaded record before the import data is copied onto
        // it, so it holds the stored state that rollBackWorkBillDynObj may later restore.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject existDynObjBackup = (DynamicObject) cloneUtils.clone(localDynObj);
        try {
            // id and ctrlstrategy are left out of the copy so the local record keeps its own
            // primary key and control strategy instead of the exported ones.
            Set<String> ignores = new HashSet<>(8);
            ignores.add("id");
            ignores.add("ctrlstrategy");
            DynamicObjectUtils.copy(importWorkBillDynObj, localDynObj, ignores);
            // Throws when the bill's group number has no local match; the catch below turns that
            // into an error entry, so the bill is not saved and no backup is recorded.
            checkGroupIsExist(localDynObj, importWorkBillNum);
            setCreatorAndModifier(localDynObj);
            setUserOrg(localDynObj, useOrgId);
            SaveServiceHelper.save(new DynamicObject[]{localDynObj});
        } catch (Exception e) {
            errMsgMap.put(importWorkBillNum, e.getMessage());
            return errMsgMap;
        }
        // The backup is recorded only after a successful save, so bills that failed here never
        // reach rollback and are also skipped in the metadata pass.
        existDynObjMap.put(importWorkBillNum, existDynObjBackup);
        return errMsgMap;
    }

    /**
     * 更新失败回滚
     *
     * @param dynObjBackUp 对象备份
     * @param workBillNum  工单编号
     */
    private static void rollBackWorkBillDynObj(DynamicObject dynObjBackUp, String workBillNum) {
        // The id is looked up again by number and the record reloaded, then the backup is copied
        // over it with the same two fields excluded as in the update.
        Long workBillId = queryExistWorkBillId(workBillNum);
        DynamicObject existDynObj = BusinessDataServiceHelper.loadSingle(workBillId, "ssc_billmanger");
        Set<String> ignores = new HashSet<>(8);
        ignores.add("id");
        ignores.add("ctrlstrategy");
        DynamicObjectUtils.copy(dynObjBackUp, existDynObj, ignores);
        SaveServiceHelper.save(new DynamicObject[]{existDynObj});
    }

    /**
     * 查询本地已存在的工单id
     *
     * @param workBillNum 工单编号
     * @return 工单id，不存在时为0
     */
    private static Long queryExistWorkBillId(String workBillNum) {
        QFilter qFilter = new QFilter("number", "=", workBillNum);
        String selectFields = "id";
        // Only id is selected, and the same field name is then used to read it from the single
        // returned row.
        DynamicObject existDynObj = QueryServiceHelper.queryOne("ssc_billmanger", selectFields, new QFilter[]{qFilter});
        if (existDynObj == null) {
            return 0L;
        }
        return existDynObj.getLong(selectFields);
    }

    /**
     * 本地不存在工单，执行插入动作，分组在本地不存在时导入失败
     *
     * @param entry 工单数据map
     * @param userOrgId 当前用户组织
     * @return 导入失败的工单错误信息
     */
    private static Map<String, String> insertWorkBillDynObj(Map.Entry<String, DynamicObject> entry, Long userOrgId) {
        Map<String, String> errMsgMap = new HashMap<>();
        String importWorkBillNum = entry.getKey();
        try {
            DynamicObject importWorkBillDynObj = entry.getValue();
            DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("ssc_billmanger");
            // Unlike the update path, no ignore set is passed to the copy. The new object comes
            // from newDynamicObject rather than from a stored record.
            DynamicObjectUtils.copy(importWorkBillDynObj,newData);
            checkGroupIsExist(newData, importWorkBillNum);
            setCreatorAndModifier(newData);
            setUserOrg(newData, userOrgId);
            // Any exception from the copy, the group check, the org lookup or the save is caught
            // and recorded under the bill number, so one bad bill does not stop the others.
            SaveServiceHelper.save(new DynamicObject[]{newData});
        } catch (Exception e) {
            errMsgMap.put(importWorkBillNum, e.getMessage());
        }
        return errMsgMap;
    }

    /**
     * 根据导入文件的userorg去查找本地是否存在
     * 存在获取对应的使用组织 否则使用导入时选择的使用组织
     * @param newData 工单dynobj
     * @param useOrgId 导入时选择的使用组织id
     */
    private static void setUserOrg (DynamicObject newData, Long useOrgId) {
        // The org is matched by number in bos_org. If the exported org number is not found
        // locally, the org chosen at import (useOrgId) is used instead. Either way useorg, org and
        // createorg are all set to the same org object.
        String userOrgNum = newData.getString("useorg.number");
        QFilter qFilter = new QFilter("number", "=", userOrgNum);
        String selectFields = "id";
        DynamicObject localUserOrg = QueryServiceHelper.queryOne("bos_org", selectFields, new QFilter[]{qFilter});
        if (localUserOrg == null) {
            DynamicObject filterUserOrgDyn = BusinessDataServiceHelper.loadSingle(useOrgId, "bos_org");
            newData.set("useorg", filterUserOrgDyn);
            newData.set("org", filterUserOrgDyn);
            newData.set("createorg", filterUserOrgDyn);
        } else {
            DynamicObject localUserOrgDyn = BusinessDataServiceHelper.loadSingle(localUserOrg.getLong(selectFields), "bos_org");
            newData.set("useorg", localUserOrgDyn);
            newData.set("org", localUserOrgDyn);
            newData.set("createorg", localUserOrgDyn);
        }
    }

    /**
     * 设置创建人和修改人为当前用户
     *
     * @param newData 工单dyn对象
     */
    private static void setCreatorAndModifier(DynamicObject newData) {
        // The creator and modifier from the file are replaced with the user of the current
        // request.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currUserId,"bos_user");
        newData.set("creator", user);
        newData.set("modifier", user);
    }

    /**
     * 判断元数据导入是否成功，成功则更新基础表，失败则回滚工单数据
     *
     * @param metaDataImportResultMap 元数据导入结果集
     * @param existDynObjMap 备份已存在本地的工单数据
     * @return 结果集
     */
    private static List<String> checkResultMap(Map<String, String> metaDataImportResultMap, Map<String, DynamicObject> existDynObjMap) {
        List<String> errorList = new ArrayList<>();
        for(Map.Entry<String, String> entry : metaDataImportResultMap.entrySet()) {
            String workBillNum = entry.getKey();
            String importResult = entry.getValue();
            // Each result is a JSON object; the presence of an ERROR or RUNTIMEERROR key marks
            // failure, and otherwise MetaDataFileUtil.updateTable is called for that bill number.
            Map resultMap = JSON.parseObject(importResult, Map.class);
            if (null == resultMap.get("ERROR") && null == resultMap.get("RUNTIMEERROR")){
                MetaDataFileUtil.updateTable(workBillNum);
            }else {
                DynamicObject dynObjBackUp = existDynObjMap.get(workBillNum);
                if (dynObjBackUp == null) {
                    // No backup means the bill was inserted by this import, so it is removed again.
                    DeleteServiceHelper.delete("ssc_billmanger", new QFilter[]{new QFilter("number", "=", workBillNum)});
                } else {
                    // Restores the fields the import overwrote, using the clone taken before the
                    // update was saved.
                    rollBackWorkBillDynObj(dynObjBackUp, workBillNum);
                }
                // When both keys are present, the ERROR message is reported and the RUNTIMEERROR
                // one is dropped.
                String errorMsg = resultMap.get("ERROR") != null ? resultMap.get("ERROR").toString() : resultMap.get("RUNTIMEERROR").toString();
                errorList.add(errorMsg);
            }
        }
        return errorList;
    }

    /**
     * 循环导入元数据文件
     *
     * @param attachmentUrl 元数据文件地址
     * @param entityImportErrorMap 导入实体对象时的错误结果集map
     * @return 元数据导入结果集
     */
    private static Map<String, String> loopImportMetaData(String attachmentUrl, Map<String, String> entityImportErrorMap) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String extBizAppId = getExtBizAppId();
        Set<String> errNums = entityImportErrorMap.keySet();
        Map<String, String> importReultMap = new HashMap<>();
        // Reopens the cached file from its start. The entity and version entries were already
        // handled in the first pass, so they are skipped here.
        try (ZipInputStream zipFile = new ZipInputStream(tempFileCache.getInputStream(attachmentUrl), StandardCharsets.UTF_8)){
            ZipEntry zipEntry;
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                // Only nested .zip entries carry metadata.
                if (!fileName.endsWith(".zip")) {
                    continue;
                }
                // The name up to its last dot is the bill number, for example "WB001.zip" gives
                // "WB001", which matches the entity keys that checkFileValid paired earlier.
                String workBillNum = fileName.substring(0, fileName.lastIndexOf("."));
                if (errNums.contains(workBillNum)) {
                    continue;
                }
                String importResult;
                try {
                    importResult = importSingleMetaData(zipFile, fileName, extBizAppId);
                } catch (KDBizException ex) {
                    Map<String, String> errResult = new HashMap<>();
                    errResult.put("ERROR", ex.getMessage());
                    importResult = JSON.toJSONString(errResult);
                }
                importReultMap.put(workBillNum, importResult);
            }
            return importReultMap;
        } catch (Exception e) {
            log.error("import metadata error:", e);
            throw new KDBizException(ResManager.loadKDString("元数据导入发生异常。", "WorkBillImportHelper_0", "ssc-task-common", new Object[0]));
        }
    }

    /**
     * 获取导出文件的所有信息，包括实体文件以及元数据文件和版本信息
     *
     * @param attachmentUrl 文件地址
     * @param entityMap 实体文件数据map
     * @param metaDataNames 元数据文件名称set
     * @return 版本信息对象数据
     */
    private static WorkBillVersionInfo getImportFileInfo(String attachmentUrl, Map<String, DynamicObject> entityMap, Set<String> metaDataNames) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        WorkBillVersionInfo versionInfo = null;
        try (ZipInputStream zipFile = new ZipInputStream(tempFileCache.getInputStream(attachmentUrl), StandardCharsets.UTF_8)){
            ZipEntry zipEntry;
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                // If several .xml entries exist, the last one read wins. A repeated bill number
                // among the .dts entries likewise overwrites the earlier entity, which can then
                // make the count check in checkFileValid fail.
                if (fileName.endsWith(".xml")) {
                    versionInfo = getVersionInfoByImportFile(zipFile, fileName);
                } else if (fileName.endsWith(".zip")) {
                    metaDataNames.add(fileName.substring(0, fileName.lastIndexOf(".")));
                }  else if (fileName.endsWith(".dts")) {
                    DynamicObject workBill = getEntityInfoByImportFile(zipFile, fileName);
                    entityMap.put(workBill.getString("number"), workBill);
                } else {
                    throw new KDBizException(ResManager.loadKDString("文件导入异常，请使用标准导出模板导入。", "WorkBillImportHelper_1", "ssc-task-common", new Object[0]));
                }
            }
        } catch (KDBizException ex) {
            log.error("import workbill file error:", ex);
            throw ex;
        } catch (Exception e) {
            log.error("import workbill file error:", e);
            throw new KDBizException(ResManager.loadKDString("文件导入失败，数据解析异常。", "WorkBillImportHelper_2", "ssc-task-common", new Object[0]));
        }
        return versionInfo;
    }

    /**
     * 校验导入文件的合法性
     *
     * @param entityNames 实体文件名称set
     * @param metaDataNames 元数据文件名称set
     * @param versionInfo 导入文件对应的版本信息
     */
    private static void checkFileValid(Set<String> entityNames, Set<String> metaDataNames, WorkBillVersionInfo versionInfo) {
        // The checks run in a fixed order: version file present, version matches, entities
        // present, metadata present, then the two name sets are equal.
        if (null == versionInfo) {
            log.error("version.xml missing");
            throw new KDBizException(ResManager.loadKDString("文件内容缺失，请检查文件内容后再重新导入。", "WorkBillImportHelper_3", "ssc-task-business", new Object[0]));
        }
        checkVersionInfo(versionInfo);
        if (CollectionUtils.isEmpty(entityNames)) {
            log.error("entity missing");
            throw new KDBizException(ResManager.loadKDString("文件内容缺失，请检查文件内容后再重新导入。", "WorkBillImportHelper_3", "ssc-task-business", new Object[0]));
        }
        if (CollectionUtils.isEmpty(metaDataNames)) {
            log.error("metadata missing");
            throw new KDBizException(ResManager.loadKDString("文件内容缺失，请检查文件内容后再重新导入。", "WorkBillImportHelper_3", "ssc-task-business", new Object[0]));
        }
        // Equal sizes together with an empty difference prove the sets are equal. For example,
        // entities {A,B} with metadata {A,C} pass the size check, but the difference {B} is not
        // empty, so the package is rejected.
        if (entityNames.size() != metaDataNames.size()) {
            log.error("entity or metadata missing");
            throw new KDBizException(ResManager.loadKDString("文件内容缺失，请检查文件内容后再重新导入。", "WorkBillImportHelper_3", "ssc-task-business", new Object[0]));
        }
        Set<String> mixedSet = new HashSet<>(entityNames);
        mixedSet.removeAll(metaDataNames);
        if (!CollectionUtils.isEmpty(mixedSet)) {
            log.error("entity and metadata does not match");
            throw new KDBizException(ResManager.loadKDString("文件内容缺失，请检查文件内容后再重新导入。", "WorkBillImportHelper_3", "ssc-task-business", new Object[0]));
        }
    }

    /**
     * 导入文件的版本信息与当前系统不匹配时中断导入逻辑
     *
     * @param versionInfo 版本信息
     */

    private static void checkVersionInfo(WorkBillVersionInfo versionInfo) {
        // The developer prefix is checked first, then csVersion. The cssVersion check is skipped
        // when the local value is empty; otherwise it is compared with the file's getCcsVersion.
        Map<String, String> versionMap = queryVersionInfo();
        if (!StringUtils.equals(getIsvPrefix(), versionInfo.getPrefix())) {
            throw new KDBizException(ResManager.loadKDString("导入文件所使用的开发商前缀与当前环境不一致。", "WorkBillImportHelper_4", "ssc-task-business", new Object[0]));
        }
        if (!StringUtils.equals(versionMap.get("csVersion"), versionInfo.getCsVersion())) {
            throw new KDBizException(ResManager.loadKDString("导入文件所使用的苍穹版本与当前环境不一致。", "WorkBillImportHelper_5", "ssc-task-business", new Object[0]));
        }
        if (StringUtils.isEmpty(versionMap.get("cssVersion"))) {
            return;
        }
        if (!StringUtils.equals(versionMap.get("cssVersion"), versionInfo.getCcsVersion())) {
            throw new KDBizException(ResManager.loadKDString("导入文件所使用的星瀚版本与当前环境不一致。", "WorkBillImportHelper_6", "ssc-task-business", new Object[0]));
        }
    }

    /**
     * 解析压缩包中含有的版本信息文件
     *
     * @param zipFile   压缩包文件流
     * @param fileName  版本信息文件名称
     * @return 版本信息
     */
    private static WorkBillVersionInfo getVersionInfoByImportFile(ZipInputStream zipFile, String fileName) {
        // zipFile.read returns -1 at the end of the current entry, not the archive, so the stream
        // stays positioned for the caller's next getNextEntry.
        byte[] bytes = new byte[1024];
        int len = -1;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            while ((len = zipFile.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            // The parser gets its own in-memory copy of the entry, so closing that stream leaves
            // the shared zip stream open.
            try (InputStream in = new ByteArrayInputStream(outputStream.toByteArray()))
            {
                return (WorkBillVersionInfo) XmlUtil.importXmlFile(in, WorkBillVersionInfo.class);
            }
        } catch (Exception e) {
            log.error(fileName + " getVersionInfo error:", e);
            throw new KDBizException("error");
        }
    }

    /**
     * 解析压缩包中的所有实体文件数据
     *
     * @param zipFile 压缩包文件流
     * @param fileName 实体文件名称
     * @return 实体文件转换临时动态对象
     */
    private static DynamicObject getEntityInfoByImportFile(ZipInputStream zipFile, String fileName) {
        // The entry is drained the same way as in getVersionInfoByImportFile and parsed from an
        // in-memory copy as an ssc_billmanger object.
        byte[] bytes = new byte[1024];
        int len = -1;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            while ((len = zipFile.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            try (InputStream in = new ByteArrayInputStream(outputStream.toByteArray()))
            {
                return EntityJsonTransferUtil.importEntityFile(in, "ssc_billmanger");
            }

        } catch (Exception e) {
            log.error(fileName + " getEntityInfo error:", e);
            // Wraps every failure in a KDBizException naming the file; getImportFileInfo rethrows
            // it as is, so this message reaches the caller.
            throw new KDBizException(String.format(ResManager.loadKDString("%s：工单数据导入异常。", "WorkBillImportHelper_7", "ssc-task-common", new Object[0]), fileName));
        }
    }

    /**
     * 导入单个元数据文件
     *
     * @param zipFile 压缩包文件流
     * @param fileName 元数据文件名称
     * @param extBizAppId 扩展业务应用id
     * @return 导入结果
     */
    private static String importSingleMetaData(ZipInputStream zipFile, String fileName, String extBizAppId) {
        // Buffers one nested metadata zip from the current entry, leaving the outer stream open.
        // Its import result string is returned for checkResultMap to inspect.
        byte[] bytes = new byte[1024];
        int len = -1;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            while ((len = zipFile.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            try (InputStream in = new ByteArrayInputStream(outputStream.toByteArray()))
            {
                return MetaDataFileUtil.importMetaData(in, extBizAppId, "2O+0I8AANUD9");
            }
        }  catch (Exception e) {
            // Every failure becomes a KDBizException, which loopImportMetaData turns into an ERROR
            // result for this bill.
            log.error(fileName + " importMetaData error:", e);
            throw new KDBizException(String.format(ResManager.loadKDString("%s：实体数据导入异常。", "WorkBillImportHelper_8", "ssc-task-common", new Object[0]), fileName));
        }
    }

    /**
     * 判断导入工单对象所属的分组是否存在于本地
     *
     * @param importWorkBillDynObj 工单数据对象
     * @param importWorkBillNum 工单编号
     */
    private static void checkGroupIsExist(DynamicObject importWorkBillDynObj, String importWorkBillNum) {
        // The group is matched by number in ssc_billmangerclassify. When found, the reference is
        // replaced with the locally loaded group. When missing, the exception message names both
        // the bill number and the group number.
        String groupNum = importWorkBillDynObj.getString("group.number");
        QFilter qFilter = new QFilter("number", "=", groupNum);
        DynamicObject group = QueryServiceHelper.queryOne("ssc_billmangerclassify", "id", new QFilter[]{qFilter});
        if (group != null) {
            DynamicObject groupObj =  BusinessDataServiceHelper.loadSingle(group.getLong("id"), "ssc_billmangerclassify");
            importWorkBillDynObj.set("group", groupObj);
        } else {
            throw new KDBizException( String.format(ResManager.loadKDString("%1$s：%2$s分组不存在。", "WorkBillImportHelper_9", "ssc-task-common", new Object[0]), importWorkBillNum,groupNum));
        }
    }
}
