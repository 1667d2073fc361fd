/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubhost.Effects;

/** A list view: its list state lives in the BillList control; operations run on the selected rows. */
public class ListView extends FormView implements IListView {
    private TreeListView treeListView;

    public ListView(String formId, FormShowParameter parameter, AbstractFormDataModel model) {
        super(formId, parameter, model);
    }

    public ITreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new TreeListView(this);
        }
        return treeListView;
    }

    @Override
    public void refresh() {
        IListView.super.refresh();
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    /** A list whose own metadata names no operations (bos_list) runs those of the bill it lists. */
    @Override
    protected String operationFormId() {
        return getBillFormId() == null || stubhost.Metadata.of(formId).containsKey("operations") ? formId : getBillFormId();
    }

    @Override
    protected OperationResult runOperation(String operateKey, FormOperate op, OperateOption option) {
        String key = op.getType() == null ? "" : op.getType();
        Object[] pks = op.getListSelectedData().getPrimaryKeyValues();
        if ("new".equals(key)) {
            // New opens the listed bill's form on new data
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId() == null ? formId : getBillFormId());
            bill.setStatus(OperationStatus.ADDNEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
        if ("refresh".equals(key) || "close".equals(key) || "new".equals(key) || key.startsWith("export")
                || key.startsWith("import") || "view".equals(key) || "modify".equals(key) || "copy".equals(key)
                || "donothing".equals(key)) {
            return super.runOperation(operateKey, op, option);
        }
        if (pks.length == 0) {
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            none.setMessage("no rows selected");
            Effects.record("operation", "form", formId, "key", operateKey, "ids", pks, "success", false);
            return none;
        }
        String entity = getBillFormId() == null ? formId : getBillFormId();
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, entity, pks,
            option == null ? OperateOption.create() : option);
        Effects.record("operation", "form", formId, "key", operateKey, "entity", entity, "ids", pks, "success",
            r == null ? null : r.isSuccess());
        return r;
    }
}
