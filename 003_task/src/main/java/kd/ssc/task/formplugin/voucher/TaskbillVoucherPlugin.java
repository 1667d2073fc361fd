/*
 * Plugin for a bill's voucher-settings entry "entryentityvoucher", which is shown inside a parent
 * view. After binding, it shows or hides the advanced controls according to the parent's
 * "isneedvoucher" flag. It keeps related fields in step when the voucher operation or the display
 * texts change. Clicking two fields opens non-modal dialogs: one for rule configuration, fed by
 * the parent's "bindbill" number, and one for task-handle display. The maps those dialogs return
 * arrive in closedCallBack, are routed by action id, and are written into the entry's current row.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @Description 业务单据生成凭证附加查询
 */
public class TaskbillVoucherPlugin extends AbstractBillPlugIn {
    /**
     * Used only to log an empty bill number before the rule dialog would open.
     */
    private static final Log log = LogFactory.getLog(TaskbillVoucherPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these two fields open the dialogs handled in click.
        this.addClickListeners(new String[]{"billcondition","taskhandleshowtext"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     *
     * 判断生成凭证标签页是否显示其他设置控件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = this.getView();
        // The flag is read from the parent view's model, so this plugin expects to be shown inside
        // a parent that has an "isneedvoucher" field.
        IDataModel parentModel=view.getParentView().getModel();
        Boolean isNeedVoucher = (Boolean) parentModel.getValue("isneedvoucher");
        // false hides both "advconap" and "isvoucherhandler"; true shows them again.
        if(!isNeedVoucher){
            view.setVisible(Boolean.FALSE,"advconap");
            view.setVisible(Boolean.FALSE,"isvoucherhandler");
        }else{
            view.setVisible(Boolean.TRUE,"advconap");
            view.setVisible(Boolean.TRUE,"isvoucherhandler");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getModel();
        args.getSource().getClass().getName();
    }

    /**
     * @Description 在点击单据属性上的下拉选择凭证操作会改变凭证状态控制
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change in the set is handled. Its row index targets every setValue call
        // below.
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = null;
        int rowIndex = changeData.getRowIndex();
        if ("voucheroperation".equals(propName)) {//凭证操作
            //获取变更后的单据状态
            newValue = (String) changeData.getNewValue();
            //暂存
            if ("1".equals(newValue)) {
                model.setValue("voucherstatctrl", "1", rowIndex);//凭证状态改为暂存
                model.setValue("taskhandleshow","",rowIndex);
                model.setValue("taskhandleshowtext","",rowIndex);
            } else {
                // Any other operation value gets all four actions. The code string "1,2,3,4,"
                // (with its trailing comma) pairs with the four localized names in the same order.
                model.setValue("taskhandleshow","1,2,3,4,",rowIndex);
                model.setValue("taskhandleshowtext",ResManager.loadKDString("预览凭证,查看凭证,生成凭证,删除凭证", "TaskbillVoucherPlugin_4", "ssc-task-formplugin"),rowIndex);
            }
        }else if("taskhandleshowtext".equals(propName)){
            newValue = (String) changeData.getNewValue();
            // Clearing the visible text also clears the hidden code, so the two fields stay empty
            // together.
            if(StringUtils.isEmpty(newValue)){
                model.setValue("taskhandleshow","",rowIndex);
            }
        }else if("billcondition".equals(propName)){
            newValue = (String) changeData.getNewValue();
            // Clearing the condition text also drops its stored JSON. The rule dialog then opens
            // with no condition to restore.
            if(StringUtils.isEmpty(newValue)){
                model.setValue("billconditionjson_tag","",rowIndex);
            }
        }
    }

    /**
     * 处理附加查询和任务处理显示设置的点击
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        IFormView  view = this.getView();
        Control c = (Control)evt.getSource();
        String key = c.getKey();

        switch (key) {
            case "billcondition":
                IDataModel parentModel=view.getParentView().getModel();
                // The source bill comes from the parent view's model. Without it, an error
                // notification is shown and no dialog opens.
                DynamicObject bindbill = (DynamicObject) parentModel.getValue("bindbill");
                if(bindbill==null){
                    view.showErrorNotification(ResManager.loadKDString("请填写来源单据！", "TaskbillVoucherPlugin_0", "ssc-task-formplugin"));
                    return;
                }
                // The bill's "number" is passed on as the entity number that the rule dialog
                // builds its filter fields from.
                showVoucherCtrlRule(bindbill.getString("number"));
                break;
            case "taskhandleshowtext":
                // The current row's operation and chosen codes are passed to the task-handle
                // dialog as the custom params "voucheroperation" and "chooseoperations".
                int rowIndex = model.getEntryCurrentRowIndex("entryentityvoucher");
                String voucheroperation = (String) model.getValue("voucheroperation",rowIndex);
                String chooseoperations = (String) model.getValue("taskhandleshow",rowIndex);
                showTaskHandleShow(voucheroperation,chooseoperations);
                break;
        }
    }

    /**
     * @Description 设置附加查询
     * @param bindbill
     */
    private void showVoucherCtrlRule(String bindbill) {
        //如果传入的bindbill为空，记录信息并拦截
        if (StringUtils.isEmpty(bindbill)) {
            // An empty number is only logged; no dialog is opened.
            log.error("异常：showVoucherCtrlRule()接收的entityNumber为" + bindbill);
            return;
        }
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("task_voucherruleconfig");
            showParam.setCustomParam("taskBill", bindbill);
            // The stored JSON is sent as "billconditionjson". VoucherRuleF7Plugin reads it in
            // afterBindData to restore the grid's previous condition.
            showParam.setCustomParam("billconditionjson",this.getModel().getValue("billconditionjson_tag"));
            showParam.setHasRight(true);
            showParam.setShowTitle(true);
        showParam.setCaption(ResManager.loadKDString("规则配置", "TaskbillVoucherPlugin_1", "ssc-task-formplugin"));
            //（非模态对话框）
            showParam.getOpenStyle().setShowType(ShowType.NonModal);
        //添加关闭回调
            showParam.setCloseCallBack(new CloseCallBack(this, "voucherruleconfig"));
            this.getView().showForm(showParam);
        }
    private void showTaskHandleShow(String voucheroperation,String chooseoperations){
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_taskhandleshow");
        showParam.setCustomParam("voucheroperation",voucheroperation);
        showParam.setCustomParam("chooseoperations",chooseoperations);
        showParam.setHasRight(true);
        showParam.setShowTitle(true);
        showParam.getOpenStyle().setShowType(ShowType.NonModal);
        //添加关闭回调
        showParam.setCloseCallBack(new CloseCallBack(this, "taskhandleshow"));
        this.getView().showForm(showParam);
    }
    /**
     * @Description 设置弹出页面关闭时的回掉函数
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        Object returnData = e.getReturnData();
        // Closing a dialog without returning data leaves the row unchanged.
        if (returnData == null) {
            return;
        }

        IDataModel model = this.getModel();
        // The returned data is read as a string map whose keys depend on the action id.
        Map<String, String> ret= (Map<String, String>) e.getReturnData();
        if (e.getActionId() != null) {
            switch (e.getActionId()) {
                case "voucherruleconfig":
                    int rowIndex = model.getEntryCurrentRowIndex("entryentityvoucher");
                    String filter = ret.get("filter");
                    String voucherCtrlRuleJson = ret.get("filterCondition");
                    String andLogic = "";//并且关系
                    String operateLogic = "";//或者
                    StringBuilder sbFilter = new StringBuilder();
                    // The display text is built only when both the filter and its JSON are
                    // non-empty; otherwise "billcondition" is set to an empty string.
                    if (kd.bos.config.client.util.StringUtils.isNotEmpty(filter) && kd.bos.config.client.util.StringUtils.isNotEmpty(voucherCtrlRuleJson)) {
                        sbFilter
                                .append('(').append(filter).append(')');
                        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(voucherCtrlRuleJson, FilterCondition.class);
                        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                        // The last filter row's logic picks the trailing word: "0" appends 并且,
                        // anything else appends 或者. For example, filter "a = 1" with last-row
                        // logic "0" gives "(a = 1)并且".
                        andLogic = filterRows.get(filterRows.size() - 1).getLogic();
                        if ("0".equals(andLogic)) {
                            operateLogic = ResManager.loadKDString("并且", "TaskbillVoucherPlugin_2", "ssc-task-formplugin");
                        } else {
                            operateLogic = ResManager.loadKDString("或者", "TaskbillVoucherPlugin_3", "ssc-task-formplugin");
                        }
                        sbFilter.append(operateLogic);
                    }
                    model.setValue("billcondition", sbFilter.toString(), rowIndex);
                    // The JSON is stored as returned, even when the display text was left empty.
                    model.setValue("billconditionjson_tag", ret.get("filterCondition"),rowIndex);
                    break;
                case "taskhandleshow":
                    int currRowIndex = model.getEntryCurrentRowIndex("entryentityvoucher");
                    //获取值
                    String textvalue = (String)ret.get("textvalue");
                    String code = (String)ret.get("code");
                    // The dialog's "code" goes into the hidden field and its "textvalue" into the
                    // displayed field, both on the current row.
                    model.setValue("taskhandleshow",code,currRowIndex);
                    model.setValue("taskhandleshowtext",textvalue,currRowIndex);

                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }
}
