/*
 * Runs the export command for task bills from either a bill form or a bill list. invokeOperation
 * first confirms the operation exists, then either asks the user to confirm (for a saved bill, or
 * for a list with nothing selected whose user option exports everything) or exports selected list
 * rows at once. Before it asks, it writes the export parameter, the entity number and the
 * permission context into the view's page cache. confirmCallBack reads that context back: it
 * rejects the export if data or function rights on the page were cancelled, and it re-validates
 * permission through ImportPermissionService. Only then does export() look up a fixed import
 * template and open the modal progress form. The page cache therefore has to be filled in
 * invokeOperation before confirmCallBack, export or showProgressForm read it.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.OpExistChecker;

/**
 * Also acts as the confirm-box callback target, so the confirmation dialog routes its result back
 * into confirmCallBack on this same instance.
 */
public class TaskBillExportOperation extends DefaultDynamicFormOperate implements IConfirmCallBack {

    /**
     * Page-cache key under which the serialized operation parameter is stored; showProgressForm
     * deserializes it again to read "byList".
     */
    private static final String EXPORTPARAMETER = "ExportParameter";
    /**
     * Page-cache key for the entity number that export() later passes to the progress form.
     */
    private static final String ENTITYNUMBER = "EntityNumber";
    private static final String BILLLISTAP = "billlistap";
    private static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";
    private static final String BOS_EXPORT = "bos-export";


    /**
     * Used only by checkPermission() during the confirm callback.
     */
    private ImportPermissionService importPermissionService = new ImportPermissionService();

    private boolean isBillView() {
        return getView() instanceof IBillView;
    }

    /**
     * Returning false means the operation is not tied to selected rows; the list branch of
     * invokeOperation handles a selection of zero itself.
     */
    @Override
    public boolean needSelectData() {
        return false;
    }

    /**
     * The same value is sent to the progress form as EXPORT_LIST_TYPE, and because it is not
     * "EXPT", the fillparent parameter sent there is always "false".
     */
    @Override
    protected String getTemplateType() {
        return "IMPT";
    }

    /**
     * Failures are recorded in result by checkPermission; the returned 1 does not depend on the
     * outcome.
     */
    @Override
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
        checkPermission(result);
        return 1;
    }

    /**
     * 校验权限
     * 多组织情况下，校验所有的组织的权限
     *
     * @param result 操作结果
     */
    private void checkPermission(OperationResult result) {
        // On a list, permission is checked against the main organizations of the selected rows.
        if (getView() instanceof IListView) {
            List<Long> mainOrgIds = ((IListView) getView()).getSelectedMainOrgIds();
            // 移除空orgId
            mainOrgIds.removeIf(id -> id == null);
            // If nothing is selected, or every selected org id was null, the check falls back to
            // org id 0.
            if (mainOrgIds.isEmpty()) {
                doPermission(result,
                        getPermissionItemId(),
                        0L);
            } else {
                doPermission(result,
                        getPermissionItemId(),
                        mainOrgIds);
            }
        } else {
            // 无主组织时按组织id 0 校验
            doPermission(result,
                    getPermissionItemId(),
                    mainOrgId != null ? mainOrgId : 0L);
        }

    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        return super.beforeInvokeOperation(result);
    }

    @Override
    public OperationResult invokeOperation() {
        // Views that are neither bills nor lists get null back, and nothing happens.
        if (!(isBillView() || getView() instanceof IListView)) {
            return null;
        }
        // 操作项存在性检查
        Boolean opExist = OpExistChecker.check(getEntityId(), getType(), getView());
        if (!opExist) {
            return null;
        }

        // Bill path: a bill that has not been saved yet only gets a tip; a saved bill caches its
        // context and asks for confirmation, always counting one bill.
        if (isBillView()) {
            IBillView billView = (IBillView) getView();
            boolean isFormDB = billView.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            boolean isChange = billView.getModel().getDataChanged();
            if (!isFormDB) {
                billView.showTipNotification(ResManager.loadKDString("请保存后再引出。", "ExportList_8", "bos-export", new Object[0]));
            } else {
                saveCacheForPermission(billView.getPageCache());
                billView.getPageCache().put(EXPORTPARAMETER, SerializationUtils.toJsonString(getParameter()));
                billView.getPageCache().put(ENTITYNUMBER, getEntityId());
                // When the model has unsaved changes, the confirm text becomes a warning about
                // those changes instead of the count message.
                String description = getExportConfirmMsg(1, isChange);
                billView.showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
            }
            return null;
        }

        //列表引出按钮
        IListView listview = (IListView) getView();
        // List path: the selected primary keys decide between direct export and the export-all
        // confirmation.
        BillList billList = (BillList) listview.getControl(BILLLISTAP);
        int billNum = billList.getSelectedRows().getPrimaryKeyValues().length;
        listview.getPageCache().put(EXPORTPARAMETER, SerializationUtils.toJsonString(getParameter()));
        // The list always stores this fixed entity number, whereas the bill path stores the view's
        // own entity id.
        listview.getPageCache().put(ENTITYNUMBER, "task_taskbill4impt");
        // With no selection, the list exports all rows only if the user option allows it. For
        // example, with 25 rows in total the user is asked to confirm exporting 25. If there are 0
        // rows, or the option is off, a "no data" tip is shown instead.
        if (billNum == 0) {
            boolean allExport = isDefaultExportListAll();
            if (allExport) {
                billNum = billList.queryBillDataCount();
                if (billNum > 0) {
                    saveCacheForPermission(listview.getPageCache());
                    String showMsg = getExportConfirmMsg(billNum, false);
                    getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
                    return null;
                }
            }
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出。", "ExportList_0", "bos-export", new Object[0]));
        } else {
            // Selected rows skip the confirmation, saveCacheForPermission and the permission
            // re-check, and go straight to the progress form.
            export();
        }
        return null;
    }

    /**
     * Builds the confirm text: %1$s is the bill count and %2$s is the entity display name, which
     * falls back to the generic word for a bill when the view is neither a bill nor a list.
     */
    private String getExportConfirmMsg(int billNum, boolean isChanged) {
        String message = ResManager.loadKDString("当前操作将引出%1$s张%2$s，确定是否引出？", "ExportList_3", "bos-export", new Object[0]);
        String displayName = ResManager.loadKDString("单据", "ExportList_6", "bos-export", new Object[0]);

        EntityType type = null;
        if (isBillView()) {
            IBillView billView = (IBillView) getView();
            type = billView.getModel().getDataEntityType();
            displayName = type.getDisplayName().toString();
            if (isChanged) {
                return String.format(ResManager.loadKDString("当前%s修改后未保存，确定是否引出？", "ExportList_7", "bos-export", new Object[0]), displayName);
            }
        } else if (getView() instanceof IListView) {
            IListView listview = (IListView) getView();
            type = listview.getListModel().getDataEntityType();
            displayName = type.getDisplayName().toString();
        }

        return String.format(message, billNum, displayName);
    }

    /**
     * Caches everything checkPermission() later reads (CheckRightAppId, MainOrgIds,
     * RealPermissionEntityId, BillFormId, OperateName, PermissionItemId), together with a few
     * extra keys such as ServiceAppId, ListName and BillTypeId.
     */
    private void saveCacheForPermission(IPageCache pageCache) {
        String billFormId = null;
        String listName = null;
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (view instanceof IListView) {
            IListView listview = (IListView) view;
            // For a list, the form id and caption come from the form config of the list's bill
            // form, not from the list itself.
            FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
            billFormId = config.getEntityTypeId();
            listName = config.getCaption().toString();
            pageCache.put("BillTypeId", "" + ((ListShowParameter) formShowParameter).getBillTypeId());
        } else if (isBillView()) {
            billFormId = view.getEntityId();
            String caption = formShowParameter.getCaption();
            // A bill prefers its show-parameter caption; if that is blank it uses the form-config
            // caption, or an empty string when there is no config.
            if (StringUtils.isNotBlank(caption)) {
                listName = caption;
            } else {
                listName = formShowParameter.getFormConfig() != null ? formShowParameter.getFormConfig().getCaption().toString() : "";
            }

            pageCache.put("BillTypeId", "" + getView().getEntityId());
        }
        pageCache.put("ServiceAppId", formShowParameter.getServiceAppId());
        pageCache.put("CheckRightAppId", formShowParameter.getCheckRightAppId());
        pageCache.put("BillFormId", billFormId);
        pageCache.put("ListName", listName);
        pageCache.put("OperateKey", getOperateKey());
        pageCache.put("PermissionItemId", getPermissionItemId());
        pageCache.put("RealPermissionEntityId", getRealPermissionEntityId());
        // Org ids are the list's selected main orgs, or else the single inherited mainOrgId. The
        // key is left unset when there are none, so checkPermission() then passes an empty list.
        List<Long> mainOrgIds = null;
        if (view instanceof IListView) {
            mainOrgIds = ((IListView) getView()).getSelectedMainOrgIds();
        } else if (mainOrgId != null) {
            mainOrgIds = new ArrayList();
            mainOrgIds.add(mainOrgId);
        }
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            pageCache.put("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }
        pageCache.put("OperateName", getOperateName().toString());
    }

    /**
     * Only a list show parameter can enable export-all; if the list has no user option, a default
     * ListUserOption decides instead.
     */
    private boolean isDefaultExportListAll() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            ListUserOption listOption = listShowParameter.getListUserOption();
            if (listOption == null) {
                listOption = new ListUserOption();
            }
            return listOption.isDefaultExportListAll();
        }
        return false;
    }

    /**
     * Opens the modal "bos_exportdataprogress" form. It relies on EXPORTPARAMETER already being in
     * the page cache, because that map supplies the byList value.
     */
    private void showProgressForm(String entitynumber, long templateId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_exportdataprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameter = (Map<String, Object>) SerializationUtils.fromJsonString(getView().getPageCache().get(EXPORTPARAMETER), Map.class);
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        customParams.put("entitynumber", entitynumber);
        // The entity name is the caption when one is set, otherwise the localized form-config
        // caption.
        customParams.put("entityname", StringUtils.isBlank(getView().getFormShowParameter().getCaption()) ? getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : getView().getFormShowParameter().getCaption());
        customParams.put("templateId", String.valueOf(templateId));
        customParams.put("fillparent", String.valueOf("EXPT".equals(this.getTemplateType())));
        // If the cached parameter has no byList entry, String.valueOf yields the text "null".
        customParams.put("byList", String.valueOf(parameter.get("byList")));
        customParams.put("billViewExport", isBillView());
        // 设置导出方式到参数里
        customParams.put("EXPORT_LIST_TYPE", getTemplateType());
        // 显示引出进度条
        getView().showForm(showParameter);
    }

    /**
     * Looks the template up by a fixed id. If the row is missing, only a tip is shown and no
     * progress form opens; otherwise the form receives the template id and the entity number
     * cached by invokeOperation.
     */
    private void export() {
        // 获取预置的导入模板ID
        DynamicObject template = QueryServiceHelper.queryOne(
                BOS_IMPORT_TEMPLATE,
                "id",
                new QFilter("id", "=", 1465052565409675264L).toArray());
        if (template == null) {
            getView().showTipNotification(ResManager.loadKDString("预置的业务单据引入模板不存在。", "TaskBillExportOperation_0", "ssc-task-formplugin", new Object[0]));
            return;
        }

        String entityNumber = getView().getPageCache().get(ENTITYNUMBER);
        // 显示引出进度条 (显示指定单据的进度条)
        showProgressForm(entityNumber, template.getLong("id"));
    }

    /*
     * 确认引出后，判断与打开单据时权限是否有变更
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes (for example Cancel) ends the flow silently.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // Each rights check signals a change by throwing KDBizException; the message is shown as
        // an error and the export stops before permission validation runs.
        try {
            // 是否取消数据权限
            handleCancelDataRight();
            // 是否取消引出功能权限
            handleCancelRight();
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        // 校验权限
        if (!checkPermission()) {
            return;
        }
        // 打开进度条窗口
        export();
    }

    /**
     * Throws when the page's show parameter is flagged as having had its data rights cancelled
     * since it was opened.
     */
    private void handleCancelDataRight() {
        FormShowParameter parameter = getView().getFormShowParameter();
        boolean cancelDataRight = parameter.isCancelDataRight();
        if (!cancelDataRight) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_2", "bos-export", new Object[0]));
    }

    private void handleCancelRight() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A cancelRight value of 0 means the function right is unchanged; any other value throws a
        // message naming the form's caption.
        if (formShowParameter.getCancelRight() == 0) {
            return;
        }
        FormConfig config = formShowParameter.getFormConfig();
        String formName = config.getCaption().toString();
        throw new KDBizException(String.format(ResManager.loadKDString("对不起，您的\"%1$s\"功能权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_1", "bos-export", new Object[0]), formName));
    }

    /**
     * Rebuilds the permission request entirely from the page-cache keys written by
     * saveCacheForPermission. The MainOrgIds JSON array is parsed back into Long values, or an
     * empty list is used when the key is blank. On failure, doFailCheckRight reports the collected
     * result on the view.
     */
    private boolean checkPermission() {
        OperationResult result = new OperationResult();
        IFormView view = getView();
        String orgIdsStr = view.getPageCache().get("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId(view.getPageCache().get("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId(view.getPageCache().get("RealPermissionEntityId"))
                .setCurrentEntityId(view.getPageCache().get("BillFormId"))
                .setOperateName(view.getPageCache().get("OperateName"))
                .setPermissionItemId(view.getPageCache().get("PermissionItemId"))
                .setResult(result);
        if (!importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
            importPermissionService.doFailCheckRight(getView(), result);
            return false;
        }
        return true;
    }

}
