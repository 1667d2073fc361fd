/*
 * Dialog for importing work bill fields from an Excel file. The OK button stays disabled until a
 * file is uploaded. The upload's URL is kept in the page cache under "url" and set to "" when the
 * file is removed. On OK the file is parsed by WorkBillImportExcelHelper and checked against the
 * field numbers and panel number/type map the opener passed in. Any errors are shown in a modal
 * error form and this dialog stays open; otherwise the converted map is returned to the parent and
 * the dialog closes. The download button serves a template bundled on the classpath through the
 * temp file cache.
 */
package kd.ssc.task.formplugin.workbill.importexcel;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.workbill.excel.WorkBillExcelInfo;
import kd.ssc.task.business.workbill.excel.WorkBillImportExcelHelper;

/**
 * @description 工单导入表格插件
 */
public class WorkBillImportExcelFormPlugin extends AbstractFormPlugin implements UploadListener, ClickListener {

    private static Log log = LogFactory.getLog(WorkBillImportExcelFormPlugin.class);

    // 下载模板按钮
    private static final String BTN_DOWNLOAD_EXCEL = "buttonap";

    private static final String BTN_OK = "btnok";

    // 附件容器标识
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanelap";

    /**
     * Page cache key for the uploaded file's URL, so afterUpload can leave the URL where the later
     * OK click reads it.
     */
    private static final String KEY_URL = "url";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_DOWNLOAD_EXCEL);
        this.addClickListeners(BTN_OK);
        // Registering this plugin as upload listener is what makes afterUpload and afterRemove run
        // for the attachment panel.
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // OK starts disabled so it cannot be clicked before any file is uploaded.
        this.getView().setEnable(false, BTN_OK);

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        if (BTN_DOWNLOAD_EXCEL.equalsIgnoreCase(ctrl.getKey())) {
            // 下载模板
            downloadExcelFile();
        }
        // 点击确定按钮，表格文件解析数据校验
        else if (BTN_OK.equalsIgnoreCase(ctrl.getKey())) {
            String attachmentUrl = this.getPageCache().get(KEY_URL);
            // 解析数据
            List<WorkBillExcelInfo> workBillExcelInfos = WorkBillImportExcelHelper.parsingExcel(attachmentUrl);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, String> existPanelNumMap = (Map<String, String>) parameter.getCustomParam("panelNumAndTypeMap");
            List<String> existFieldNumList = (List<String>) parameter.getCustomParam("fieldNumList");
            // The check uses field numbers and panel numbers that already exist on the parent,
            // both taken from custom parameters the opener must set.
            List<String> errMsgList = WorkBillImportExcelHelper.checkFieldInfoValid(workBillExcelInfos, existFieldNumList, existPanelNumMap);
            if (CollectionUtils.isNotEmpty(errMsgList)) {
                // Returning here skips conversion and keeps the dialog open, so another file can
                // be uploaded after the errors are read.
                showErrorForm(errMsgList);
                return;
            }
            // 转化数据
            Map<String,List<WorkBillExcelInfo>> resultMap = WorkBillImportExcelHelper.covertData(workBillExcelInfos, existPanelNumMap);
            // 将转化结果返回给父表单，然后关闭
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }


    /**
     * @Description 下载模板
     * @return: void
     */
    private void downloadExcelFile() {
        // The template is read from the classpath and offered under a different download name;
        // try-with-resources closes the stream after it is saved.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("WorkBillImportTemplate.xlsx")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The stream is stored in the temp file cache with a timeout of 60, and the browser
            // downloads it from the returned URL.
            String tempUrl = cache.saveAsFullUrl("工单导入字段模板.xlsx", in, 60);
            this.getView().download(tempUrl);
        } catch (IOException e) {
            // Any IOException, including one from closing the stream, is logged and turned into a
            // business exception with a localized message.
            log.error("download template error:" + e);
            throw new KDBizException(ResManager.loadKDString("模板下载异常！",
                    "WorkBillImportFormPlugin_0", "ssc-task-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        // Only the first uploaded file's info is used; a null map or a missing "url" entry stores
        // "".
        Map<String,Object> attachmentInfoMap = (Map<String, Object>) evt.getUrls()[0];
        String attachmentUrl = Optional.ofNullable(attachmentInfoMap).map(map -> map.get("url")).map(url -> url.toString()).orElse("");
        this.getPageCache().put(KEY_URL, attachmentUrl);
        this.getView().setEnable(true, BTN_OK);
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Clearing the URL and disabling OK keep a removed file from being parsed.
        this.getPageCache().put(KEY_URL, "");
        this.getView().setEnable(false, BTN_OK);
    }


    private void showErrorForm(List<String> errorList) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // The error form reads the messages from the "errorMsg" custom parameter.
        parameters.setFormId("ssc_wb_import_error_form");
        parameters.setCustomParam("errorMsg", errorList);
        this.getView().showForm(parameters);
    }

}
