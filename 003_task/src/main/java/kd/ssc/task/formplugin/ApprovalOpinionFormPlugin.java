/*
 * Edit form for one record of a tree of approval opinions. The approvaloperation field is visible
 * and mandatory only while isdisplay is on, and it is cleared when isdisplay is off; this is
 * applied after data binding and on every isdisplay change. Before Save, three checks can each
 * cancel the save: a level above 10, another record already shown by default for the same sscid
 * and operation, and a parent that is itself shown by default. A successful save closes the form,
 * and closing writes the marker "beforeClose" to the parent view, which
 * ApprovalOpinionListPlugin.afterBindData uses to refresh its tree.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 常用审批意见编辑页面
 */
public class ApprovalOpinionFormPlugin extends AbstractFormPlugin {

    /**
     * Sets the field state from the value that was loaded; the cast needs isdisplay to be a
     * non-null Boolean.
     */
    @Override
    public void afterBindData(EventObject e) {

        // 处理默认展示
        processIsDisplay((Boolean) this.getModel().getValue("isdisplay"));
    }

    /**
     * 处理默认展示值变化
     */
    private void processIsDisplay(boolean flag) {
        // 非默认展示时清空审批操作
        if (!flag) {
            // The value is cleared as well as hidden, so a hidden field cannot carry a stale
            // operation into the save checks below.
            this.getModel().setValue("approvaloperation", "");
        }
        // Visibility and the mandatory flag always change together, so a hidden field can never
        // block Save as required input.
        this.getView().setVisible(flag, "approvaloperation");
        FieldEdit edit = (FieldEdit) this.getControl("approvaloperation");
        edit.setMustInput(flag);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change row is read, which gives the new Boolean for a single isdisplay
        // edit.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "isdisplay":
                processIsDisplay((Boolean) newValue);
                break;
            default:break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the Save operation is validated; all other operations pass through unchanged.
        if (args.getSource() instanceof Save) {

            // 保存前，校验层级是否是10级以内
            Object levelTmp = this.getModel().getValue("level");
            // A level that is not an Integer, such as null, skips the check. For example, level 10
            // passes and level 11 cancels.
            if (levelTmp instanceof Integer) {
                Integer level = (Integer) levelTmp;
                if (level > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6700\u9ad8\u5c42\u7ea7\u53ea\u5141\u8bb810\u7ea7",
                            "ApprovalOpinionFormPlugin_1", "ssc-task-formplugin", new Object[0]));
                    // There is no early return, so every failing check shows its own tip, and each
                    // one sets cancel.
                    args.setCancel(true);
                }
            }

            // 校验默认展示
            Object sscId = this.getModel().getValue("sscid_id");
            boolean isDisplay = (boolean) this.getModel().getValue("isdisplay");
            Object approvalOperation = this.getModel().getValue("approvaloperation");
            String number = (String) this.getModel().getValue("number");
            if (isDisplay) {
                // The number filter excludes the record being edited. A conflict needs another
                // number with the same sscid, isdisplay true and the same approval operation.
                QFilter filter = new QFilter("sscId", "=", sscId).and("isdisplay", "=", true).and("approvaloperation", "=", approvalOperation).and("number", "!=", number);
                // Only id is loaded, because any hit at all counts as a duplicate.
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("task_appropinions", "id", new QFilter[] { filter });
                if (!map.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5ba1\u6279\u64cd\u4f5c\u5df2\u5b58\u5728\u9ed8\u8ba4\u5c55\u793a\u9879\uff0c\u8bf7\u52ff\u91cd\u590d\u914d\u7f6e\u3002",
                            "ApprovalOpinionFormPlugin_2", "ssc-task-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

            // 如果父节点设置了默认展示，则不能再新增下级
            Object parent = this.getModel().getValue("parent");
            if (parent != null) {
                // The parent value is the referenced record. A new child under a parent with
                // isdisplay set is rejected.
                DynamicObject parentDynamicObject = (DynamicObject) parent;
                boolean isParentDisplay = parentDynamicObject.getBoolean("isdisplay");
                if (isParentDisplay) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5e38\u7528\u5ba1\u6279\u610f\u89c1\u5df2\u8bbe\u7f6e\u9ed8\u8ba4\u5c55\u793a\uff0c\u65e0\u6cd5\u65b0\u589e\u6b21\u7ea7\u83dc\u5355\uff0c\u5982\u4ecd\u9700\u65b0\u589e\uff0c\u8bf7\u5173\u95ed\u9ed8\u8ba4\u5c55\u793a\u8bbe\u7f6e\u3002",
                            "ApprovalOpinionFormPlugin_3", "ssc-task-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The form closes only after a successful save, so a failed save stays open for
        // correction.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 关闭单据
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This marker string is what ApprovalOpinionListPlugin.afterBindData compares against
        // before it refreshes the tree after the edit page closes.
        getView().getParentView().setReturnData("beforeClose");

        // 不再弹框强制是否关闭页面
        e.setCheckDataChange(false);
    }
}
