/*
 * Drives the task type list: a delete icon asks for confirmation and, once confirmed, runs the
 * delete operation on the rows selected in the list, then reloads the view. It also keeps the
 * chosen shared service centre in the page cache under "sscid". That value comes from the
 * organisation filter's default when the filter panel is first built, and from the organisation id
 * each time a search is run.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

public class TaskTypeListPlugin extends TaskAbstractListPlugin implements ClickListener {
    private static final String BTN_DEL = "imageap";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the icon key is what routes its clicks to the click handler below.
        this.addClickListeners(new String[]{BTN_DEL});
        BillList list = (BillList)this.getControl("billlistap");
        list.setOrderBy("number");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control)e.getSource()).getKey();
        if(key.equalsIgnoreCase(BTN_DEL)){
            deleteRightSingeleCrad();
        }
    }

    private void deleteRightSingeleCrad() {
        // The id "callBackId" ties the user's answer back to the check in confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId", this);
        this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "TaskTypeListPlugin_1", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("callBackId".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            BillList list = (BillList)this.getControl("billlistap");
            // Deletes every row currently selected in billlistap as task_tasktype records in one
            // operation; updateView then reloads the list so the removed rows disappear.
            OperationServiceHelper.executeOperate("delete", "task_tasktype", list.getSelectedRows().getPrimaryKeyValues());
            this.getView().updateView();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String ssc = getPageCache().get("sscid");
        // An id already in the cache is kept, so the filter defaults only seed the cache the first
        // time.
        if (ssc == null) {
            for (FilterColumn filCol : args.getCommonFilterColumns()) {
                // 默认值
                if ("orgfield.name".equals(filCol.getFieldName())) {
                    List<Object> ssccenters = filCol.getDefaultValues();
                    // With no default organisation nothing is cached and the remaining filter
                    // columns are not checked.
                    if (ssccenters.size() == 0) {
                        return;
                    }
                    getPageCache().put("sscid", (String) ssccenters.get(0));
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Only the first entries of the FieldName and Value lists are read; a search on any other
        // field leaves the cached id unchanged.
        if (currentCommonFilter != null &&"orgfield.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));

        }
    }
}
