/*
 * Exports one form's metadata from a business app as a zip placed in the temporary file cache, and
 * imports page metadata from an uploaded zip into an app and business unit. Export writes into a
 * per-request folder under the user's home directory, named by a SHA-256 hash of the trace id,
 * zips it, returns a cache URL and then deletes that folder. Import deploys each .dym/.dymx entry
 * inside one transaction, checking the developer identifier of .dym entries against the app's. It
 * then rebuilds runtime metadata for the last form seen and returns the outcome as a JSON string.
 * updateTable rebuilds a form's design data from its runtime metadata and saves it through
 * DesignerData.
 */
package kd.ssc.workbill.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

public class MetaDataFileUtil {

    /**
     * Root under which all export folders are created.
     */
    private static final String USER_HOME = System.getProperty("user.home");
    private static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";
    private static final Log log = LogFactory.getLog(MetaDataFileUtil.class);
    /**
     * 5*1024*1024 = 5,242,880 bytes; the size of the read buffer, and so the largest .dym/.dymx
     * entry that import accepts.
     */
    private static long LIMITSIZ = 5*1024*1024;
    private static final String SYSTEM_TYPE = "ssc-task-common";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";

    public MetaDataFileUtil() {
    }

    /**
     * 导出
     */
    public static String exportMetaData(String bizAppId, String bizId, String bizNumber) {
        // The app's number names the export folders, and its version becomes one level of the
        // path.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizAppNumber = appMeta.getNumber();
        String appVersion = appMeta.getAppElement().getVersion();
        String appNumberPath = USER_HOME + File.separator + DOWNLOADPATH + File.separator + bizAppNumber;
        // Hashing the trace id gives this request its own folder, which the finally block can then
        // delete as a whole.
        String traceIdHash = Hashing.sha256().hashString((CharSequence)RequestContext.get().getTraceId(),
                Charsets.UTF_8).toString();
        String traceIdPath = appNumberPath + File.separator + traceIdHash;
        // Example layout:
        // <home>/KINGDEEDOWNLOAD/<appNumber>/<hash>/datamodel/<version>/main/<appNumber>.
        String localPath = traceIdPath + File.separator + "datamodel" + File.separator + appVersion + File.separator
                + "main" + File.separator + bizAppNumber;
        List<File> fileList = new ArrayList<>();

        // The form metadata files must be written to localPath first, because zipFiles below packs
        // that folder into <bizNumber>.zip in the same place.
        DevportalUtil.expFormMetadata(bizId, localPath, "EXPORT_PAGE");

        InputStream in = null;
        try {
            DevportalUtil.zipFiles(bizNumber, localPath, fileList);
            String downloadFile = FileUtils.cleanString(localPath + File.separator + bizNumber + ".zip");
            Path downloadPath = Paths.get(DevportalUtil.checkFilePath(downloadFile));
            in = Files.newInputStream(downloadPath);
            // The cache reads the zip through the open stream, and its URL is the method's result;
            // the stream is closed only in finally, after this call.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(bizNumber + ".zip", in, 5000);
        }catch (Exception e){
            log.error(e);
            // Every failure becomes a business exception with a localized message; the cause is
            // only logged.
            throw new KDBizException(ResManager.loadKDString("元数据导出异常。", "MetaDataFileUtil_0",
                    SYSTEM_TYPE, new Object[0]));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                // The export folder of this request is removed once the zip has been handed off.
                String filePath = FileUtils.cleanString(traceIdPath);
                File traceIdFile = new File(filePath);
                // The request folder is removed first, then the app-number folder only if it is
                // left empty, so folders of other requests for the same app survive.
                if (traceIdFile.exists()) {
                    AppUtils.deleteKd(traceIdFile);
                    String checkFilePath = FileUtils.cleanString(appNumberPath);
                    File appNumberFile = new File(checkFilePath);
                    File[] files = appNumberFile.listFiles();
                    if (files.length == 0) {
                        boolean appNumDelete = appNumberFile.delete();
                        if (appNumDelete) {
                            log.info(appNumberFile + "delete:" + appNumDelete);
                        }
                    }
                }
            } catch (IOException ioExp) {
                log.error(ioExp);
                AppUtils.addLog("bos_formmeta", "exportPageSource", ioExp.getMessage());
            }
        }
    }

    /**
     * 导入
     */
    public static String importMetaData(InputStream inputStream, String bizAppId, String bizunitId) {
        // formId, oldUnitId, pageNum and curRebuildFormId keep the values of the latest .dym entry
        // across loop iterations.
        ZipEntry zipEntry = null;
        String formId = null;
        String oldUnitId = null;
        String curRebuildFormId = "";
        String masterId = "";
        String pageNum = "";
        // number stays empty until the rebuild step, so the error messages below fall back to
        // curRebuildFormId.
        String number = "";
        JSONObject message = new JSONObject();
        // One id groups the change-log records of all entries in this import.
        long logId = DB.genGlobalLongId();
        // 元数据修改需要事务处理
        TXHandle tx = TX.required("mdl_MetaDataFileUtil_confirm");

        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            while((zipEntry = zipIn.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    String metaName = zipEntry.getName();
                    // Entry names are normalized to forward slashes before the suffix checks.
                    metaName = metaName.replace(File.separator, "/");
                    log.info("metaName=" + metaName);

                    int readLength = 0;
                    int len = 0;
                    // Only names ending in dym or dymx are read; any other entry is skipped.
                    if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
                        // A new 5 MiB buffer is filled one byte at a time. An entry of exactly
                        // 5,242,880 bytes fits; one more byte finds len == buf.length and is
                        // rejected.
                        byte[] buf = new byte[(int)LIMITSIZ];
                        while ((readLength = zipIn.read()) != -1) {
                            if (len >= buf.length) {
                                throw new KDBizException(ResManager.loadKDString("请上传正确的页面文件。",
                                        "MetaDataFileUtil_10", SYSTEM_TYPE, new Object[0]));
                            }
                            buf[len] = (byte)readLength;
                            len++;
                        }
                        String content = new String(buf, 0, len, StandardCharsets.UTF_8);
                        // Only .dym entries are parsed and validated. A .dymx entry is deployed as
                        // is and logged with the formId and pageNum of the most recent .dym entry,
                        // or null and "" if none came before it.
                        if (metaName.endsWith("dym")) {
                            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                            serializer.setColloctionIgnorePKValue(true);
                            DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(content, null);
                            // The first design meta supplies the developer identifier and page
                            // number; an empty list throws, and the generic catch below handles
                            // it.
                            DesignMeta meta = (DesignMeta)deployNew.getDesignMetas().get(0);
                            String metaISV = meta.getIsv();
                            pageNum = meta.getNumber();
                            formId = deployNew.getId();
                            QFilter qFilter = new QFilter("form", "=", formId);
                            // When the form is already bound to a business unit, that unit id is
                            // kept and returned as oldunitid.
                            if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[]{qFilter})) {
                                oldUnitId = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
                                        "bizunit", new QFilter[]{qFilter}).getString("bizUnit");
                            }

                            String metaType = meta.getDevType();
                            // For devType "2" the master id is rebuilt; otherwise the form's own
                            // id is rebuilt.
                            if ("2".equals(metaType)) {
                                masterId = deployNew.getMasterId();
                                curRebuildFormId = masterId;
                            }else{
                                curRebuildFormId = formId;
                            }
                            if (StringUtils.isBlank(metaISV)) {
                                throw new KDException(new ErrorCode("devp_isv",
                                        String.format(ResManager.loadKDString("当前导入页面\"%s\"的开发商标识为空，请检查。",
                                                "MetaDataFileUtil_2", SYSTEM_TYPE, new Object[0]), pageNum)));
                            }

                            String appIsv = AppUtils.getIsvByAppId(bizAppId);
                            // A page from a different developer than the target app aborts the
                            // whole import, which the catch rolls back.
                            if (!appIsv.equals(metaISV)) {
                                throw new KDException(new ErrorCode("devp_isv", String.format(ResManager.loadKDString("当前导入页面\"%1$s\"\"的开发商标识为\"%2$s\"，与当前应用的开发商标识\"%3$s\"不一致，无法导入。", "MetaDataFileUtil_1", SYSTEM_TYPE, new Object[]{pageNum, metaISV, appIsv}))), new Object[]{ResManager.loadKDString("部署页面不属于当前开发商。", "MetaDataFileUtil_6", SYSTEM_TYPE, new Object[0])});
                            }
                        }
                        // Deployment and its log record run inside the transaction, so a later
                        // failing entry also undoes the earlier ones.
                        MetadataDao.deployMetadata(content, bizunitId, bizAppId);
                        writeLog(formId, pageNum, content, logId);
                    }
                }
            }
        } catch (NullPointerException e) {
            tx.markRollback();
            message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。", "MetaDataFileUtil_8", SYSTEM_TYPE, new Object[0]),StringUtils.isNotBlank(number) ? number : curRebuildFormId));
        } catch (KDException e) {
            tx.markRollback();
            String retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：%2$s", "MetaDataFileUtil_7", SYSTEM_TYPE, new Object[0]), StringUtils.isNotBlank(number) ? number : curRebuildFormId, e.getMessage());
            message.put("ERROR", retInfo);
        } catch (OrmException e) {
            tx.markRollback();
            String retInfo = ResManager.loadKDString("请上传正确的页面文件。", "MetaDataFileUtil_10", SYSTEM_TYPE, new Object[0]);
            log.error("页面元数据反序列化出错" + e.getMessage());
            message.put("ERROR", retInfo);
        } catch (Exception e) {
            tx.markRollback();
            String retInfo = "";
            // A SQLException is reported as a page with the same page number already existing.
            if (e instanceof SQLException) {
                retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：%2$s", "MetaDataFileUtil_7", SYSTEM_TYPE, new Object[0]), StringUtils.isNotBlank(number) ? number : curRebuildFormId, ResManager.loadKDString("系统中已经存在相同“页面编码”的表单。", "MetaDataFileUtil_11", SYSTEM_TYPE, new Object[0]));
                message.put("ERROR", retInfo);
            } else {
                retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：%2$s", "MetaDataFileUtil_7", SYSTEM_TYPE, new Object[0]), StringUtils.isNotBlank(number) ? number : curRebuildFormId, e.getMessage());
                message.put("ERROR", retInfo);
            }
        } finally {
            // Closing the handle ends the transaction, whether it was committed or marked for
            // rollback.
            tx.close();
        }

        // The rebuild runs even after a rolled-back import, and it uses "" if no .dym entry was
        // read. SUCCESS is set whenever the rebuild succeeds, so the JSON can hold ERROR and
        // SUCCESS together.
        try {
            List<String> formIdList = new ArrayList<>();
            formIdList.add(curRebuildFormId);
            MetadataDao.clearSubRuntimeMeta(formIdList);
            MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
            // number is filled only after a successful rebuild; otherwise bizpagenumber stays "".
            number = MetadataDao.getNumberById(curRebuildFormId);
            message.put("SUCCESS", ResManager.loadKDString("导入成功。", "MetaDataFileUtil_12", SYSTEM_TYPE, new Object[0]));
        } catch (Exception runtimeException) {
            String retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s", "MetaDataFileUtil_13", SYSTEM_TYPE, new Object[0]), StringUtils.isNotBlank(number) ? number : curRebuildFormId, runtimeException.getMessage());
            message.put("RUNTIMEERROR", retInfo);
        }

        message.put("bizappid", bizAppId);
        message.put("bizunitid", bizunitId);
        message.put("bizpageid", formId);
        message.put("bizpagenumber", number);
        message.put("oldunitid", oldUnitId);
        return message.toJSONString();
    }

    /**
     * 元数据变更日志
     * @param formId 页面的表单Id
     * @param formNumber 页面表单标识
     * @param content 元数据内容
     * @param logId 主日志Id
     */
    private static void writeLog(String formId, String formNumber, String content, long logId) {
        // A log failure is only written to the error log, so it cannot break or roll back the
        // deployment that called it.
        try {
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, content, MetaLogType.PageImport.getValue(), logId, MetaType.Form.getValue());
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    public static void updateTable(String workBillNum) {
        // The form id is looked up by number, and its runtime metadata is turned into design
        // metadata in the current request language.
        String metaDataId = MetadataDao.getIdByNumber(workBillNum, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)(Object)MetadataDao.readRuntimeMeta(metaDataId, MetaCategory.Form);
        String lang = RequestContext.get().getLang().name();
        Map<String, Object> metaDataMap = formMeta.buildDesignMeta(lang);
        DesignerData designerData = new DesignerData();
        // The same map is passed as both arguments to DesignerData.save.
        designerData.save(metaDataMap, metaDataMap);
    }

}
