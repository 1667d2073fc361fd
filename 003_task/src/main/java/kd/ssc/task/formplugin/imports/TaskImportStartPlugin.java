/*
 * Starts a data import for task entities from the platform import start form. It registers the
 * button and upload listeners and limits the match-key choices for the checkpoint and withdrawal
 * forms. On OK it checks import permission, validates the uploaded file and the match rule, may
 * ask for confirmation, and then opens the importing form with a parameter map. That map is built
 * from the model, the page cache and the custom parameters this form was opened with. Each start
 * attempt is written to the import operation log, and the download button for the fixed task bill
 * format builds its own Excel template from a preset template record.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.cache.SscDistributeCache;

public class TaskImportStartPlugin extends ImportStartPlugin {

    /**
     * Model field holding the import type; the code checks it against "new" and "override", and
     * any other value is handled as an update that needs a match rule.
     */
    private static final String IMPORTTYPE = "importtype";
    /**
     * Model field holding the URL of the uploaded data file, which is later sent to the importing
     * form as "Url".
     */
    private static final String FILEPATH = "filepath";

    @Override
    public void initialize(){
        // The super method registers these buttons for click events, but the upload image needs
        // its own upload listener, with this plugin as the listener.
        super.addClickListeners("btnok", "btndownload", "btnresetfile");
        Image label = getControl("btnupload");
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ImportStartData.getInstance(this, importStartData -> {
            String billFormId = importStartData.getCustomParamData().getBillFormId();
            // The two radio fields and the keyfields combo are shown only for the checkpoint and
            // withdrawal forms, compared without regard to case; every other form hides them and
            // keeps its default match options.
            if ("task_checkpoint".equalsIgnoreCase(billFormId)
                || "task_withdrawal".equalsIgnoreCase(billFormId)) {
                getView().setVisible(Boolean.TRUE, "radiofield1", "radiofield2", "keyfields");
                init(importStartData);
            } else {
                getView().setVisible(Boolean.FALSE, "radiofield1", "radiofield2", "keyfields");
            }
        });
    }

    /**
     * Narrows the keyfields combo to the "number" and "name" items of the platform's list; for
     * example, items id, number and name leave only number and name. When the list is empty the
     * combo is left unchanged.
     */
    private void init(ImportStartData importStartData) {
        List<ComboItem> keyfieldItems = importStartData.getKeyfieldItems();
        if (!keyfieldItems.isEmpty()) {
            List<ComboItem> fieldItems = new ArrayList<>(2);
            for(ComboItem com : keyfieldItems) {
                if (com.getValue().equals("number") || com.getValue().equals("name")) {
                    fieldItems.add(com);
                }
            }
            ComboEdit combo =  getControl("keyfields");
            combo.setComboItems(fieldItems);
        }
    }
    /**
     * 开始导入数据
     *
     * @param url 文件路径
     */
    private void importData(String url) {
        ImportStartData.getInstance(this, importStartData -> {
            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            // Operation metadata of the bill form's entity type; only its save operation is used,
            // and it is passed as "OpSave".
            Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(importStartData.getCustomParamData().getBillFormId()).getEntityTypeId());

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importing");
            // The importing form replaces this start form in the same window, so this form's
            // parent and close callback are copied onto it below.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

            Map<String, Object> params = new HashMap(16);
            String importType = (String) this.getModel().getValue(IMPORTTYPE);
            params.put("Type", importType);
            // A "new" import sends no KeyFields or OverrideEntry. Only "override" also sends the
            // multi-language update fields.
            if (!"new".equals(importType)) {
                params.put("KeyFields", (String) this.getModel().getValue("keyfields"));
                if("override".equals(importType)){
                    params.put("ForUpdateMultiLangFields", view.getPageCache().get("ForUpdateMultiLangFields"));
                }
                params.put("OverrideEntry", view.getPageCache().get("OverrideEntry"));
            }
            // The shared service center number goes into the distributed cache under "sscNumber"
            // rather than into the parameter map.
            SscDistributeCache.put("sscNumber",showParam.getCustomParam("sscNumber"));
            params.put("SetNULL", view.getPageCache().get("SetNULL"));
            params.put("ServiceAppId", importStartData.getCustomParamData().getServiceAppId());
            params.put("CheckRightAppId", importStartData.getCustomParamData().getCheckrightappid());
            params.put("BillFormId", importStartData.getCustomParamData().getBillFormId());
            params.put("ListName", importStartData.getCustomParamData().getListName());
            params.put("OpSave", ops.getSave());
            params.put("Url", url);
            params.put("ImportPlugin", getImportPlugin(showParam));
            // 导入操作的标签及权限个性化参数
            params.put("OperateKey", showParam.getCustomParam("OperateKey"));
            params.put("OperateName", showParam.getCustomParam("OperateName"));
            params.put("RealPermissionEntityId", showParam.getCustomParam("RealPermissionEntityId"));
            params.put("PermissionItemId", showParam.getCustomParam("PermissionItemId"));
            params.put("MainOrgIds", showParam.getCustomParam("MainOrgIds"));

            showParameter.setCustomParams(params);
            // Passing through the parent page and close callback lets the importing form report
            // back to whoever opened this start form.
            showParameter.setParentPageId(showParam.getParentPageId());
            showParameter.setCloseCallBack(showParam.getCloseCallBack());
            view.showForm(showParameter);
        });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            FormShowParameter currShowParameter = this.getView().getFormShowParameter();

            OperationResult result = new OperationResult();

            // MainOrgIds arrives as a JSON array string, so "[10,20]" becomes the list [10, 20]. A
            // blank value gives an empty list.
            String orgIdsStr = (String) currShowParameter.getCustomParam("MainOrgIds");
            ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                    .setBizAppId((String) currShowParameter.getCustomParam("CheckRightAppId"))
                    .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ?
                            JSONObject.parseArray(orgIdsStr,Long.class): new ArrayList<>(0))

                    .setRealEntityId((String) currShowParameter.getCustomParam("RealPermissionEntityId"))
                    .setCurrentEntityId((String) currShowParameter.getCustomParam("BillFormId"))
                    .setOperateName((String) currShowParameter.getCustomParam("OperateName"))
                    .setPermissionItemId((String) currShowParameter.getCustomParam("PermissionItemId"))
                    .setResult(result);
            try {
                // When the permission check fails, the result carries the validation errors. These
                // are shown and logged as a no-permission failure, and the method returns without
                // writing a start log.
                if (!validatePermission(importPermissionParamBuidler.build())) {
                    doFailCheckRight(result);
                    createNoPermissionOperationLog(result);
                    return;
                }

                // A missing file or match rule throws KDBizException. The catch below logs a
                // failed start and shows the message.
                String url = checkAndReturnUrl();

                // If a confirmation dialog was shown instead, the import is not opened here, but
                // the start is still logged as successful on the next line.
                if (checkToImportNow()) {
                    importData(url);
                }

                createOperationLogByStart(true);
            } catch (KDBizException e) {
                createOperationLogByStart(false);
                this.getView().showErrorNotification(e.getMessage());
            }

            return;
        } else if ("btndownload".equals(key)) {
            FormShowParameter currShowParameter = this.getView().getFormShowParameter();
            // Only the fixed-format task bill uses its own template download. Other forms, and
            // every button other than OK, fall through to the platform's click handling.
            if ("task_taskbill4impt".equals(currShowParameter.getCustomParam("BillFormId"))) {
                // 如果是固定格式的任务单据，点击下载按钮时，走自己的下载逻辑
                downloadTemplate4TaskBill();
                return;
            }
        }
        super.click(evt);
    }


    /**
     * 固定格式：任务单据-模板下载
     */
    private void downloadTemplate4TaskBill() {
        // 固定格式：任务单据的预置导入模板
        String billFormId = "task_taskbill4impt";
        // Id of the preset import template record. It is used both to load the template name and
        // to fetch the export column formats.
        long templateId = 1465052565409675264L;
        LocalDate now = LocalDate.now();

        // Only the name field is loaded, because the file name is the only thing read from the
        // record.
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle("bos_importtemplate",
                "name",
                new QFilter("id", "=", templateId).toArray());
        if (null == templateData) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到预置的业务单据引入模板", "TaskImportStartPlugin_4", "ssc-task-formplugin"));
            return;
        }

        // For a template named "Task Bill" on 5 March, the spaces become underscores and the month
        // and day are appended, giving "数据模板_Task_Bill_0305"; the year is not included.
        String fileName = String.format(ResManager.loadKDString("数据模板_%s", "TaskImportStartPlugin_5", "ssc-task-formplugin"), templateData.get("name"));
        fileName = fileName.replaceAll(" ", "_");
        fileName = fileName + "_" + String.format("%02d", now.getMonthValue())
                + String.format("%02d", now.getDayOfMonth());

        List<ExportWriterFormat> formats = loadExportFormat(billFormId, templateId);

        // The exporter writes a single sheet named "sheet1" using the template's column formats.
        // The flush call returns a URL that the view then downloads.
        ListDataExporter exporter = new ListDataExporter("sheet1", formats, false);
        String url = exporter.flush(fileName, 60);
        this.getView().download(url);
    }

    /**
     * 获取excel模板头
     */
    private List<ExportWriterFormat> loadExportFormat(String entityNumber, long templateId) {

        MetadataService metaService = ServiceFactory.getService(MetadataService.class);

        // The metadata service returns the writer formats as a JSON array string, and it is parsed
        // straight into ExportWriterFormat objects.
        String formatJson = metaService.getExportWriter(entityNumber, templateId, null, null);
        List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);

        return formats;
    }


    private void createNoPermissionOperationLog(OperationResult result) {
        // All error messages from every validate result are joined with no separator and become
        // the description of the log entry.
        List<ValidateResult> errList = result.getValidateResult().getValidateErrors();
        StringBuilder sb = new StringBuilder();
        for (ValidateResult errResult : errList) {
            for (IOperateInfo errInfo : errResult.getAllErrorInfo()) {
                sb.append(errInfo.getMessage());
            }
        }

        String errorTips = sb.toString();
        ImportOperationLog.getInstance().createAppLog((String) getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_NOPERMISSION_FAIL.getOpName(), errorTips);
    }

    private String checkAndReturnUrl() {
        String url = (String) this.getModel().getValue(FILEPATH);
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传数据文件后操作。", "TaskImportStartPlugin_0", "ssc-task-formplugin"));
        }

        // Any import type other than "new" matches existing records, so a key field must be
        // chosen.
        if (!"new".equals(this.getModel().getValue(IMPORTTYPE)) && StringUtils.isBlank(this.getModel().getValue("keyfields"))) {
            throw new KDBizException(ResManager.loadKDString("请选择匹配规则。", "TaskImportStartPlugin_1", "ssc-task-formplugin"));
        }
        return url;
    }

    /**
     * Returns true when the import can start at once. In an update mode, it instead shows a Yes/No
     * confirmation and returns false when entries will be overwritten (OverrideEntry is "true") or
     * an entry entity has no id column (EntryHasNoId is set). Query entities skip this
     * confirmation. The dialog's answer comes back under the callback key "ImportConfirmCallBack".
     */
    private boolean checkToImportNow() {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        IPageCache cache = this.getView().getPageCache();

        String importtype = (String) this.getModel().getValue(IMPORTTYPE);
        String entryHasNoId = cache.get("EntryHasNoId");
        // Boolean.parseBoolean treats a missing cache value as false, so override-entry is off
        // unless the cache holds "true".
        boolean overrideEntry = Boolean.parseBoolean(cache.get("OverrideEntry"));
        // The entity type is looked up even for "new" imports, because the lookup runs before the
        // import type is checked.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) currShowParameter.getCustomParam("BillFormId"));

        // 更新模式下，覆盖分录或分录不含id时（查询实体除外），showConfirm并返回false
        if (StringUtils.equals("new", importtype)) {
            return true;
        } else if ((overrideEntry || StringUtils.isNotBlank(entryHasNoId)) && !(entityType instanceof QueryEntityType)) {
            // Override-entry takes priority. The entry-without-id message is used only when
            // override-entry is off, and the cached value is inserted as the entity name.
            String msg = overrideEntry
                    ? ResManager.loadKDString("已开启 #OverrideEntry 关键字，更新模式下，匹配到的单据将覆盖所有分录，是否确认？", "TaskImportStartPlugin_2", "ssc-task-formplugin")
                    : String.format(ResManager.loadKDString("更新模式下，由于导入模板的%s实体不包含分录id，将执行分录新增，是否确认？", "TaskImportStartPlugin_3", "ssc-task-formplugin"), entryHasNoId);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("ImportConfirmCallBack", this));
            return false;
        }
        return true;
    }

    /**
     * Writes a start log entry for the current bill form, using the success or failure name and
     * description defined by the platform enum.
     */
    private void createOperationLogByStart(boolean status) {
        if (status) {
            ImportOperationLog.getInstance().createAppLog(
                    (String) this.getView().getFormShowParameter().getCustomParam("BillFormId")
                    , ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpName()
                    , ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog(
                    (String) this.getView().getFormShowParameter().getCustomParam("BillFormId")
                    , ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpName()
                    , ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormat());
        }
    }

    /**
     * 获取导入插件,
     * 未传入导入插件时，取插件列表中第一个启用的插件
     */
    private String getImportPlugin(FormShowParameter showParam) {
        // An explicitly passed ImportPlugin wins. Otherwise the first entry in "plugins" whose
        // Enabled value is Boolean.TRUE gives the class name, so a string "true" would not count
        // as enabled.
        String pluginName = (String) showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            // 如果没传入导入插件，先从插件列表里找
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) showParam.getCustomParam("plugins");
            if (plugins != null) {
                // 取第一个启用状态的插件
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String) p.get("ClassName");
                    }
                }
            }
        }

        // When no plugin is passed and none is enabled, or the list is absent, the blank or null
        // custom value is returned as it is.
        return pluginName;
    }
}
