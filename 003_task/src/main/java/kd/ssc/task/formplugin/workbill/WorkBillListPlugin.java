/*
 * Adds export and import of work bills to the work-bill list. After a successful export operation
 * the user confirms a prompt; confirmCallBack then exports the selected rows' primary keys and
 * opens the download URL it gets back. After a successful import operation a modal import dialog
 * opens with the user organisation taken from the cached custom filter. closedCallBack reads the
 * list the dialog returns: a non-empty list is shown as import errors, and an empty one refreshes
 * the list and reports success.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.workbill.file.WorkBillExportHelper;

/**
 * 共享工单列表界面
 */
public class WorkBillListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(WorkBillListPlugin.class);
 // 操作key-导出共享工单
    private static final String EXPORT_WORKBILL = "exportworkbill";
 // 操作key-导入共享工单
    private static final String IMPORT_WORKBILL = "importworkbill";
 // 表单 key-导入共享工单
    private static final String KEY_IMPORT_DIALOG = "ssc_import_workbill";
 // 回调 key-导入共享工单
    private static final String CALLBACK_KEY_IMPORT = "importWorkBill";
 // 回调 id-确认导出共享工单
    private static final String CALLBACKID_CONFIRM_EXPORT = "confirmExport";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // 操作执行成功后才继续处理
        if (null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        switch (operationKey) {
            case EXPORT_WORKBILL:
                // 提示导出共享工单时同时导出相关元数据
                String confirmMsg = ResManager.loadKDString("导出共享工单同时导出相关元数据，确定导出？", "WorkBillListPlugin_1", "ssc-task-formplugin", new Object[0]);
                // The export itself waits for confirmCallBack, keyed by CALLBACKID_CONFIRM_EXPORT.
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_CONFIRM_EXPORT, this));
                break;
            case IMPORT_WORKBILL:
                showImportWorkBillForm();
                break;
            default:
                break;
        }

    }
    /**
     * Reads the page cache entry customfilter as JSON: a list of filter maps whose first map holds
     * the selected values under Value. The first value is parsed as a long, so a first Value entry
     * of "123" gives 123. A missing or empty list, an empty first map, or an empty Value list
     * gives 0.
     */
    private Long getUserOrgId() {
        // 从页面缓存中获取自定义过滤条件中的用户组织
        String customFils = this.getPageCache().get("customfilter");
        List<Map<String, List<Object>>> customFilterList = (List) SerializationUtils.fromJsonString(customFils, ArrayList.class);
        if (customFilterList == null || customFilterList.size() == 0) {
            return 0L;
        }
        Map<String, List<Object>> filterMap = (Map) customFilterList.get(0);
        if (filterMap.size() == 0) {
            return 0L;
        }
        List<Object> userOrgIds = filterMap.get("Value");
        if (CollectionUtils.isEmpty(userOrgIds)) {
            return 0L;
        }
        return Long.parseLong(userOrgIds.get(0).toString());
    }
    /**
     * 显示导入共享工单表单
     */
    private void showImportWorkBillForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(KEY_IMPORT_DIALOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_KEY_IMPORT);
        // The close callback carries CALLBACK_KEY_IMPORT, so closedCallBack can tell this dialog's
        // return data apart from other child forms.
        showParameter.setCloseCallBack(closeCallBack);
        // 传递当前的用户组织
        Long userOrgId = this.getUserOrgId();
        showParameter.setCustomParam("userOrgId", userOrgId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object retData = e.getReturnData();
        // Only the import dialog's close is handled, and a null return changes nothing.
        if (!CALLBACK_KEY_IMPORT.equalsIgnoreCase(actionId)) {
            return;
        }
        if (retData == null) {
            return;
        }
        // The returned data is treated as a list of error messages. Any entry means only the error
        // form opens. An empty list refreshes the rows and shows the success notice.
        if (CollectionUtils.isNotEmpty((List)retData)) {
            showErrorForm((List)retData);
            return;
        }
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("文件导入成功。", "WorkBillListPlugin_0", "ssc-task-formplugin", new Object[0]));

    }
    /**
     * Opens the error form as a modal and passes the messages in its errorMsg custom parameter.
     */
    private void showErrorForm(List<String> errorList) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("ssc_wb_import_error_form");
        parameters.setCustomParam("errorMsg", errorList);
        this.getView().showForm(parameters);
    }

    /**
     * 确认导出对话框关闭回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CALLBACKID_CONFIRM_EXPORT.equals(event.getCallBackId())) {
            // Only a Yes answer exports. The ids follow the order of the selected rows, and each
            // primary key must be a Long.
            if (event.getResult() == MessageBoxResult.Yes) {
                IListView list = (IListView) this.getView();
                ListSelectedRowCollection selectRows = list.getSelectedRows();
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : selectRows) {
                    ids.add((Long) listSelectedRow.getPrimaryKeyValue());
                }
				// 导出
                String downloadUrl = WorkBillExportHelper.exportWorkBill(ids);
                this.getView().openUrl(downloadUrl);
            }
        }
    }
}
