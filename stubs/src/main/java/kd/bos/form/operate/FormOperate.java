/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/** An operation a view runs: its key, the entity, the view, the selected rows and options. */
public class FormOperate {
    private String operateKey;
    private String entityId;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private OperateOption option = OperateOption.create();
    private String permissionItemId;
    private String realPermissionEntityId;
    private LocaleString operateName;
    protected Long mainOrgId;
    private ListSelectedRow listFocusRow;
    private boolean cancelRefresh;
    private String type;
    private final java.util.Map<String, Object> parameter = new java.util.LinkedHashMap<>();

    public FormOperate() {
    }

    public FormOperate(String operateKey, String entityId, IFormView view, ListSelectedRowCollection rows,
            OperateOption option) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.view = view;
        if (rows != null) {
            this.listSelectedData = rows;
        }
        if (option != null) {
            this.option = option;
        }
        this.operateName = new LocaleString(operateKey);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        this.listSelectedData = rows;
    }

    public ListSelectedRow getListFocusRow() {
        if (listFocusRow != null) {
            return listFocusRow;
        }
        return listSelectedData == null || listSelectedData.isEmpty() ? null : listSelectedData.get(0);
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getRealPermissionEntityId() {
        return realPermissionEntityId != null ? realPermissionEntityId : entityId;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public boolean needSelectData() {
        return false;
    }

    /** The operation type (its key unless set). */
    public String getType() {
        return type != null ? type : operateKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Parameters of the operation. */
    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }

    /** Checks the permission item in one org; a refusal makes the result fail with a message. */
    protected void doPermission(OperationResult result, String permItemId, long orgId) {
        doPermission(result, permItemId, java.util.Collections.singletonList(orgId));
    }

    /** Checks the permission item in each org; any refusal makes the result fail with a message. */
    protected void doPermission(OperationResult result, String permItemId, java.util.List<Long> orgIds) {
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        for (Long org : orgIds) {
            if (kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(user, org, appId,
                    getRealPermissionEntityId(), permItemId) != 1) {
                result.setSuccess(false);
                result.setMessage("no permission " + permItemId + " in org " + org);
                return;
            }
        }
    }

    protected String getTemplateType() {
        return null;
    }

    /** 1 when the current user has this operation's permission item on the entity, else 0. */
    protected int checkRightInListForm(kd.bos.entity.MainEntityType mainEntityType, OperationResult result) {
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        String entity = mainEntityType == null ? getRealPermissionEntityId() : mainEntityType.getName();
        return kd.bos.servicehelper.permission.PermissionServiceHelper.hasSpecificPerm(user, appId, entity,
            getPermissionItemId()) ? 1 : 0;
    }

    /** Checks before the operation runs; false stops it (the result says why). */
    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    /** Runs the operation through its view (beforeDoOperation, the store, afterDoOperation). */
    public OperationResult invokeOperation() {
        OperationResult r = new OperationResult();
        if (!beforeInvokeOperation(r)) {
            return r;
        }
        return view == null ? null : view.invokeOperation(operateKey, option);
    }
}
