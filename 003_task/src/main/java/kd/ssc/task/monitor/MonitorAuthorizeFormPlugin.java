/*
 * Backs a form that edits monitoring authorization rows, each with a task type, task bill,
 * condition text and filter. Two header checkboxes, intasktype and intaskbill, decide whether the
 * task type and task bill fields are shown and required, and whether each row's condition cell can
 * be edited. Clicking the condition control opens a modal filter form for the row's bill, and its
 * result is written back through closedCallBack to the row held in the page cache. The assignee
 * lookup is replaced by a user-group picker whose JSON result fills assignee and SEL_TASK_USER,
 * and the task type and bill lookups are limited to the form's ssc value.
 */
package kd.ssc.task.monitor;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * The last clicked entry row is kept in the page cache under CACHE_CUR_ROW, so that click and
 * closedCallBack act on the same row.
 */
public class MonitorAuthorizeFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    private static final String IN_TASK_TYPE = "intasktype";
    private static final String TASK_TYPE = "tasktype";
    private static final String IN_TASK_BILL = "intaskbill";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TASK_BILL = "taskbill";
    private static final String FILTER = "filter";
    private static final String CONDITION = "condition";
    private static final String ASSIGNEE = "assignee";// 分配给
    /**
     * Holds the raw JSON returned by the user picker, and is sent back to the picker as a custom
     * parameter each time it opens.
     */
    static final String SEL_TASK_USER = "seltaskuser_tag";//选中的使用人
    static final String SSC_AUTH_F7 = "ssc_auth_f7";
    private static final String OP_NEW_ENTRY = "newentry";
    private static final String OP_COPY_ENTRY = "copyentryrow";
    /**
     * Holds the row index as a string, and stays absent until an entry row has been clicked.
     */
    private static final String CACHE_CUR_ROW = "cur_row";

    @Override
    public void registerListener(EventObject e) {
        // beforeF7Select serves all three lookups and tells them apart by property name.
        this.addClickListeners(CONDITION);
        ((AbstractGrid) this.getControl(ENTRY_ENTITY)).addRowClickListener(this);
        ((BasedataEdit) this.getControl(ASSIGNEE)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(TASK_BILL)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(TASK_TYPE)).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both custom parameters must be present, because a null becomes the string "null" and
        // Long.parseLong then throws NumberFormatException.
        Long scenarioDefId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("scenariodef") + "");
        this.getModel().setValue("ssc", Long.parseLong(this.getView().getFormShowParameter().getCustomParam("ssc") + ""));
        this.getModel().setValue("scenariodef", scenarioDefId);
        setControlState(TASK_TYPE, this.getModel().getDataEntity().getBoolean(IN_TASK_TYPE));
        setControlState(TASK_BILL, this.getModel().getDataEntity().getBoolean(IN_TASK_BILL));
        // A null mustInput changes only visibility, so the condition control is never made
        // mandatory here.
        setControlState(CONDITION, null, this.getModel().getDataEntity().getBoolean(IN_TASK_BILL));
        setConditionEnable();
        // Clears the changed flag so that the values set programmatically above do not count as
        // unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        getPageCache().put(CACHE_CUR_ROW, evt.getRow() + "");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (CONDITION.equals(key)) {
            String rowStr = getPageCache().get(CACHE_CUR_ROW);
            int row;
            if (rowStr != null) {
                // A negative index is skipped, and the form opens only when the row has a task
                // bill, because openNonModal reads the bill's bindbill.number.
                if ((row = Integer.parseInt(rowStr)) >= 0) {
                    Object taskBill = getModel().getValue(TASK_BILL, row);
                    if (taskBill != null) {
                        openNonModal((String) (getModel().getValue(FILTER, row)), row);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String name = args.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = args.getChangeSet()[0];

        Object newValue = changeData.getNewValue();

        if (IN_TASK_TYPE.equals(name)) {
            // The cast unboxes newValue, so a null value would throw.
            setControlState(TASK_TYPE, (boolean) newValue);
        } else if (IN_TASK_BILL.equals(name)) {
            setControlState(TASK_BILL, (boolean) newValue);
            setControlState(CONDITION, false, (boolean) newValue);
            setConditionEnable();
        } else if (TASK_BILL.equals(name)) {
            int rowIndex = changeData.getRowIndex();
            // The condition cell is enabled only when a bill was chosen and the bill column is
            // visible. The row's filter and condition are then cleared, since they were built for
            // the previous bill's form.
            boolean valueAndVisible = newValue != null && !this.getView().getControl(name).isInvisible();
            this.getView().setEnable(valueAndVisible, changeData.getRowIndex(), CONDITION);
            getModel().setValue(FILTER, null, rowIndex);
            getModel().setValue(CONDITION, null, rowIndex);
        } else if (CONDITION.equals(name)) {
            int rowIndex = changeData.getRowIndex();
            String conditionValue = (String) newValue;
            // Clearing the condition text also drops its filter, which keeps the two paired.
            if (StringUtils.isEmpty(conditionValue)) {
                getModel().setValue(FILTER, null, rowIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // New and copied rows need their condition enable state worked out again from the header
        // flag and their own bill.
        if (OP_NEW_ENTRY.equals(operateKey) || OP_COPY_ENTRY.equals(operateKey)) {
            setConditionEnable();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the popup closed without a result, so nothing changes.
        if (returnData == null) {
            return;
        }
        if (CONDITION.equals(closedCallBackEvent.getActionId())) {
            // Reads the row that was cached before the condition form was opened.
            int rowIndex = Integer.parseInt(getPageCache().get(CACHE_CUR_ROW));
            Map<String, String> ret = (Map<String, String>) returnData;
            // An empty map clears both the condition and the filter of that row.
            if (ret.size() == 0) {
                getModel().setValue(CONDITION, null, rowIndex);
                getModel().setValue(FILTER, null, rowIndex);
                return;
            }

            getModel().setValue(CONDITION, ret.get(CONDITION), rowIndex);
            getModel().setValue(FILTER, ret.get(FILTER), rowIndex);
        } else if (ASSIGNEE.equals(closedCallBackEvent.getActionId())) {
            String selectStr = (String) returnData;
            List<TaskUserUser> taskUserUsers = TaskUserUsers.fromJsonString(selectStr);
            if (!taskUserUsers.isEmpty()) {
                // Duplicate user ids are removed, for example entries whose u values are 5, 7 and
                // 5 give [5, 7].
                Object[] userIds = taskUserUsers.stream().map(item -> item.getU()).distinct().toArray();
                getModel().setValue(ASSIGNEE, userIds);
                // The id array goes to assignee, while the full JSON is kept in SEL_TASK_USER so
                // the picker can be given it again.
                getModel().setValue(SEL_TASK_USER, selectStr);
            } else {
                getModel().setValue(ASSIGNEE, null);
                getModel().setValue(SEL_TASK_USER, "");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Read before the branch, so every lookup needs ssc to be set, which afterBindData does.
        long ssc = (long) ((DynamicObject) getModel().getValue("ssc")).getPkValue();
        if (ASSIGNEE.equals(name)) {
            // Cancels the built-in lookup and opens treeusergroup_listf7 as a modal window
            // instead. Its result comes back to closedCallBack under the action id ASSIGNEE.
            evt.setCancel(true);
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("treeusergroup_listf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGNEE);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setLookUp(true);
            showParameter.setCustomParam(SSC_AUTH_F7, ((DynamicObject) getModel().getValue("ssc")).get("id"));
            showParameter.setCaption(ResManager.loadKDString("使用人", "MonitorAuthorizeFormPlugin_1", "ssc-task-formplugin", new Object[0]));
            showParameter.setCustomParam(SEL_TASK_USER, getModel().getValue(SEL_TASK_USER));
            getView().showForm(showParameter);
        } else if (TASK_TYPE.equals(name)) {
            // Task types are limited to those whose orgfield equals ssc, and task bills to those
            // whose ssccenter equals ssc.
            evt.addCustomQFilter(new QFilter("orgfield", "=", ssc));
        } else if (TASK_BILL.equals(name)) {
            evt.addCustomQFilter(new QFilter("ssccenter", "=", ssc));
        }
    }

    /**
     * Opens ssc_authorize_filter as a modal window, passing the row's current filter and its
     * bill's bound form number. The result comes back under the action id CONDITION.
     */
    private void openNonModal(String filter, int row) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ssc_authorize_filter");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(FILTER, filter);
        String formNumber = ((DynamicObject) getModel().getValue(TASK_BILL, row)).getString("bindbill.number");
        showParameter.setCustomParam("form_number", formNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, CONDITION);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCaption(ResManager.loadKDString("规则条件", "MonitorAuthorizeFormPlugin_0", "ssc-task-formplugin", new Object[0]));
        getView().showForm(showParameter);
    }

    private void setConditionEnable() {
        // Row i is enabled only when intaskbill is checked and that row has a taskbill. For
        // example, with the header checked and rows [bill, null], the result is [enabled,
        // disabled].
        boolean b = getModel().getDataEntity().getBoolean("intaskbill");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getView().setEnable(b && null != entryEntity.get(i).get("taskbill"), i, CONDITION);
        }
    }

    /**
     * The same flag sets both the mandatory state and visibility.
     */
    private void setControlState(String name, boolean state) {
        setControlState(name, state, state);
    }

    private void setControlState(String name, Boolean mustInput, boolean visible) {
        FieldEdit control = (FieldEdit) this.getView().getControl(name);
        this.getView().setVisible(visible, name);
        // A null mustInput leaves the mandatory state unchanged. Otherwise the flag is set on the
        // edit control and also on its BasedataProp when the property is one.
        if (mustInput != null) {
            control.setMustInput(mustInput);
            IDataEntityProperty property = control.getProperty();
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setMustInput(mustInput);
            }
        }
    }
}
