/*
 * Opens the task_importstart form as a modal dialog and fills its custom parameters from this
 * operation and from the form that launched it. Main organization ids come from the list selection
 * or from the operation's own mainOrgId. The bill form id and caption come from the source form's
 * custom parameters first, else from its configuration. An SSC id is needed to look up the
 * organization number; without one a tip is shown and no form opens.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskImportOperation extends DefaultDynamicFormOperate {
    @Override
    public boolean needSelectData() {
        // Returning false lets the operation run with no rows selected, since it only opens a
        // dialog.
        return false;
    }

    @Override
    public OperationResult invokeOperation() {
        IFormView view  = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_importstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("appid", "ssc");
        showParameter.setCustomParam("ServiceAppId", "ssc");
        showParameter.setCustomParam("checkrightappid", "ssc");
        showParameter.setCustomParam("OperateKey", this.getOperateKey());
        showParameter.setCustomParam("PermissionItemId", this.getPermissionItemId());
        showParameter.setCustomParam("RealPermissionEntityId", this.getRealPermissionEntityId());
        List<Long> mainOrgIds = null;
        // A list view supplies the orgs of its selected rows, and other views fall back to the
        // single mainOrgId. If neither gives any ids, the MainOrgIds parameter is left out.
        if (view instanceof IListView) {
            mainOrgIds = ((IListView) this.getView()).getSelectedMainOrgIds();
        } else if (this.mainOrgId != null) {
            mainOrgIds = new ArrayList();
            mainOrgIds.add(this.mainOrgId);
        }
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }
        showParameter.setCustomParam("OperateName", this.getOperateName().toString());
        FormShowParameter srcFormParameter = view.getFormShowParameter();
        // A non-empty BILL_FORM_ID custom parameter wins; otherwise a list uses its bill form id,
        // and any other form uses its own form id.
        String billId = StringUtils.isNotEmpty((String) srcFormParameter.getCustomParam(TaskImportHelper.BILL_FORM_ID)) ?
                (String) srcFormParameter.getCustomParam(TaskImportHelper.BILL_FORM_ID) :
                (srcFormParameter instanceof ListShowParameter ? ((ListShowParameter) srcFormParameter).getBillFormId() : srcFormParameter.getFormId());
        // The task bill form id is replaced by task_taskbill4impt, so the import targets that
        // form.
        if ("task_taskbill".equals(billId)) {
            billId = "task_taskbill4impt";
        }
        showParameter.setCustomParam("BillFormId", billId);
        String billName = StringUtils.isNotEmpty((String) srcFormParameter.getCustomParam(TaskImportHelper.BILL_FORM_NAME)) ?
                (String) srcFormParameter.getCustomParam(TaskImportHelper.BILL_FORM_NAME) : srcFormParameter.getFormConfig().getCaption().getLocaleValue();
        showParameter.setCustomParam("ListName", billName);
        showParameter.setCustomParam("ImportPlugin", "kd.ssc.task.formplugin.imports.TaskBatchImportPlugin");
        // The page cache is checked before the source form's sscId custom parameter.
        String sscId = view.getPageCache().get("sscid");
        if (StringUtils.isEmpty(sscId)) {
            sscId = (String) srcFormParameter.getCustomParam("sscId");
        }
        if (StringUtils.isEmpty(sscId)) {
            view.showTipNotification("SSC ID not exist");
            return null;
        }
        // Long.parseLong throws NumberFormatException on a non-numeric id. The parsed id selects
        // the bos_org row whose number is passed on.
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", Long.parseLong
                (sscId)).toArray());
        showParameter.setCustomParam("sscNumber", ssc.getString("number"));
        view.showForm(showParameter);
        return null;
    }
}
