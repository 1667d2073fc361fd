/*
 * Backs the quality-check scheme form. It limits each lookup (F7) field to records of the form's
 * shared-service center and keeps dependent fields consistent when a value changes. It also opens
 * a sampling-condition form either for one business-bill entry row or for the whole task. The
 * clicked row index and the bound bill's number and name travel through the page cache. They pass
 * from the row click to the condition click, the confirm dialogs and the close callback, so those
 * handlers read what earlier handlers stored. Opening in edit or copy mode moves a single older
 * bill reference into the multi-row bill entry and saves it.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.task.business.quality.credit.CreditFilterCondition;
import kd.ssc.task.business.quality.credit.QualityCheckCreditHelper;
import kd.ssc.task.common.CommonFilterUtil;

/**
 * 质检方案插件类
 *
 */
public class QualityCheckSchemePlugin extends AbstractFormPlugin implements ClickListener,BeforeF7SelectListener,BeforeQuickAddNewListener, RowClickEventListener, ItemClickListener {

    /**
     * Shared logger; mulTaskBill writes the data entity's primary key here when it migrates or
     * skips a scheme.
     */
    private static final Log logger = LogFactory.getLog(QualityCheckSchemePlugin.class);
    /**
     * Callback id of the confirm dialog shown when the bill's credit-parameter application object
     * differs from the one stored in the row's credit condition.
     */
    private static final String CONFIRM_APP_OBJ_CHANGE="confirmAppObjChange";
    /**
     * Callback id of the confirm dialog shown when the bill has no usable credit parameters but
     * the row still holds a credit condition.
     */
    private static final String CONFIRM_CREDIT_ARGS_CHANGE="confirmCreditArgsChange";
    /**
     * Model and view are cached by initialize; every method that uses these fields instead of
     * getModel()/getView() relies on initialize having run first.
     */
    private IDataModel model;
    private IFormView view;
    @Override
    public void initialize() {
        super.initialize();
        model = this.getModel();
        view = this.getView();
    }

    /**
     * 给控件增加监听器
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // One plugin instance handles the events of every registered control, so click and
        // beforeF7Select tell the sources apart by control key.
        super.registerListener(e);
        Button btn=(Button)this.view.getControl("btnselect");
        btn.addClickListener(this);
        BasedataEdit qualitychecktasktype = this.getControl("qualitychecktasktype");
        qualitychecktasktype.addBeforeF7SelectListener(this);
        BasedataEdit tasktype = this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        BasedataEdit taskbill = this.getControl("multaskbill");
        taskbill.addBeforeF7SelectListener(this);
        BasedataEdit selectedorg = this.getControl("selectedorg");
        selectedorg.addBeforeF7SelectListener(this);
        BasedataEdit cpname = this.getControl("cpname");
        cpname.addBeforeF7SelectListener(this);
        cpname.addBeforeQuickAddNewListener(this);
        TextEdit condition = this.getView().getControl("condition");
        condition.addClickListener(this);
        AbstractGrid taskBillEntry = this.getView().getControl("taskbillentry");
        taskBillEntry.addRowClickListener(this);
        Toolbar taskBillToolBar = this.getView().getControl("taskbilltoolbar");
        taskBillToolBar.addItemClickListener(this);
    }

    /**
     * A copy can move to a different center, so the copied task type is checked against that
     * center before the usual new-data handling runs.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        // 0 when no center is set, see getSscId.
        Long sscId = getSscId();
        //检查当前任务类型是否和新中心基础信息匹配
        checkTaskInfoExist(model, sscId);
        // Reused so that copied data gets the same distribution-rule, lock and button handling as
        // a freshly created record.
        afterCreateNewData(e);
    }

    /**
     * Clears tasktype unless a record exists that is in the center's non-quality-judge task types
     * from getTaskTypeFilter, has this id and has enable equal to '1'. The three filters are
     * passed as an array, so all must hold.
     */
    private void checkTaskInfoExist(IDataModel model, Long sscId) {
        QFilter sscFilter = getTaskTypeFilter(sscId);
        long taskTypeId = ((DynamicObject) model.getValue("tasktype")).getLong("id");
        QFilter idFilter = new QFilter("id", "=", taskTypeId);
        QFilter statusFilter = new QFilter("enable", "=", '1');
        boolean exists = QueryServiceHelper.exists("task_tasktype", new QFilter[]{sscFilter, idFilter, statusFilter});
        if(!exists){
            model.setValue("tasktype", null);
        }
    }

    /**
     * 创建新数据时触发事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets disrule from isautoprocess before the status-dependent steps below.
        handleDisRule();
        //编辑状态下按钮可见性设置
        OperationStatus opStatus = this.view.getFormShowParameter().getStatus();
        // In edit mode the bill number and center are locked, and the older single-bill data is
        // moved into the bill entry.
        if (opStatus.equals(OperationStatus.EDIT)){
            this.view.setEnable(false, "number","ssccenter");//单据编号,共享中心不可编辑
            mulTaskBill();
        }
        // A copy opens in ADDNEW status with the custom parameter iscopy set to TRUE; its number
        // stays editable and it gets the same migration as an edited record.
        if (opStatus.equals(OperationStatus.ADDNEW) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))){
            this.view.setEnable(true, "number");//单据编号可编辑
            mulTaskBill();
        }
        // The enable value is compared as text; a scheme whose value matches
        // EnableStatusEnum.Diable loses its save and save-and-new buttons.
        String enable = model.getValue("enable") == null?null:model.getValue("enable").toString();
        if(EnableStatusEnum.Diable.getValue().equals(enable)){
            this.view.setVisible(false, "bar_save","saveandnew");
        }
    }

    /**
     * Runs only for copies. Checkpoint rows whose checkpoint is not enabled are dropped, while
     * rows with no checkpoint stay. A quality-check task type that is not enabled is cleared.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        if (iscopy != null && iscopy) {
            DynamicObjectCollection cpentry = getModel().getEntryEntity("cpentry");
            Iterator<DynamicObject> iterator = cpentry.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                DynamicObject cpname = next.getDynamicObject("cpname");
                if (cpname!=null && !Boolean.TRUE.equals(cpname.getBoolean("enable"))){
                    // Rows are removed through the iterator, which lets the collection shrink
                    // while it is being traversed.
                    iterator.remove();
                }
            }
            DynamicObject qualityCheckTaskType = (DynamicObject) getModel().getValue("qualitychecktasktype");
            if (qualityCheckTaskType != null && !qualityCheckTaskType.getBoolean("enable")) {
                getModel().setValue("qualitychecktasktype", null);
            }
            // Only the checkpoint grid is redrawn, because only its rows were removed outside
            // normal model events.
            getView().updateView("cpentry");
        }
    }

    /**
     * Quick-adding a new checkpoint from the cpname field opens its form as a modal dialog; the
     * other fields keep the default style.
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event){
        BasedataEdit baseData = (BasedataEdit)event.getSource();
        String key = baseData.getKey();
        FormShowParameter showParameter = event.getShowParameter();
        if ("cpname".equals(key)){
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
    }

    /**
     * Stores the clicked bill-entry row index as text under "taskbillentry#rowindex". Later,
     * click, closedCallBack and confirmCallBack parse it to know which row to read or write.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if("taskbillentry".equals(entryGrid.getEntryKey())){
            this.getPageCache().put("taskbillentry#rowindex",evt.getRow()+"");
        }
    }

    /**
     * btnselect edits the header-level task condition. The condition field edits the condition of
     * the row last clicked in the bill entry.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnselect".equals(key)) {
            showTaskFilterF7Form((this.model.getValue("taskbillcondiontionjson") + ""));
        }else if("condition".equals(key)){
            // The row index comes from entryRowClick's cache entry, so a bill-entry row must have
            // been clicked before the condition field.
            int rowIndex = Integer.parseInt(this.getPageCache().get("taskbillentry#rowindex"));
            DynamicObject billType = (DynamicObject)model.getValue("multaskbill", rowIndex);
            // Besides checking the bill, isValidTaskBill stores the bound bill's number and name
            // in the page cache for showBillFilterF7Form.
            boolean isValid = isValidTaskBill(billType);
            if(!isValid){
                return;
            }
            String conditionjson =model.getValue("conditionjson",rowIndex) + "";
            // A missing credit condition becomes the empty string, which showBillFilterF7Form and
            // checkAppObjChange treat as no credit condition.
            String creditJson = model.getValue("creditjson_tag",rowIndex) == null ? "" : model.getValue("creditjson_tag",rowIndex) + "";
            showBillFilterF7Form(conditionjson,creditJson);
        }
    }

    /**
     * Each branch replaces the lookup list filter of one field, and every branch limits the list
     * to the current center (sscId, 0 when none).
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        Long sscId = getSscId();
        if ("tasktype".equals(key)){
            //共享中心过滤
            QFilter taskTypeFilter = getTaskTypeFilter(sscId);
            showParameter.getListFilterParameter().setFilter(taskTypeFilter);
        }else if ("qualitychecktasktype".equals(key)){
            // Here, unlike tasktype, only task types whose quality-judge flag is "1" are listed.
            QFilter sscFilter = new QFilter("orgfield", "=", sscId);
            QFilter qualityJudgeFilter = new QFilter("qualityjudge", "=", "1");
            QFilter filter = sscFilter.and(qualityJudgeFilter);
            showParameter.getListFilterParameter().setFilter(filter);
        }else if("taskbill".equals(key)){
            QFilter sscFilter = new QFilter("ssccenter", "=", sscId);
            showParameter.getListFilterParameter().setFilter(sscFilter);
        }else if ("selectedorg".equals(key)){
            // The allowed organizations come from CommonFilterUtil, which receives the page cache
            // and a key of its own.
            QFilter sscFilter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter2(getPageCache(),"qualityCheckScheme_selectOrg",sscId);
            showParameter.getListFilterParameter().setFilter(sscFilter);
        }else if("cpname".equals(key)){
            // Checkpoints already chosen in any row are left out of the list, so one checkpoint
            // cannot be picked for two rows.
            DynamicObjectCollection cpEntry = (DynamicObjectCollection)this.model.getEntryEntity("cpentry");
            List<Long> cpList = new ArrayList<Long>();
        	  //过滤掉当前选择对象，实现选择过过滤掉
            for(DynamicObject obj : cpEntry){
            	DynamicObject cp = obj.getDynamicObject("cpname");
            	if(cp != null) {
            		cpList.add((Long)cp.getPkValue());
            	 }
            }
            QFilter filter = new QFilter("id", "not in", cpList);
            filter.and(new QFilter("ssccenter", "=", sscId));
            showParameter.getListFilterParameter().setFilter(filter);
        }else if("multaskbill".equals(key)){
            // Same exclusion for business bills: a bill already chosen in another row is not
            // offered again.
            DynamicObjectCollection taskBillEntry = (DynamicObjectCollection)model.getEntryEntity("taskbillentry");
            List<Long> taskBillLiset = new ArrayList<>();
            for(DynamicObject obj : taskBillEntry){
                DynamicObject taskBill =  obj.getDynamicObject("multaskbill");
                if(taskBill != null)
                    taskBillLiset.add((Long)taskBill.getPkValue());
            }
            QFilter filter = new QFilter("id", "not in", taskBillLiset);
            filter.and(new QFilter("ssccenter", "=", sscId));
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * Builds orgfield = sscId AND (qualityjudge = "0" OR qualityjudge is null). Both the tasktype
     * lookup and the copy check in checkTaskInfoExist use it, so they list the same task types.
     */
    private QFilter getTaskTypeFilter(Long sscId) {
        QFilter sscFilter = new QFilter("orgfield", "=", sscId);
        QFilter filterType1 = new QFilter("qualityjudge", "=", "0");
        QFilter filterType2 = new QFilter("qualityjudge", "is null", "");
        QFilter filterType = sscFilter.and(filterType1.or(filterType2));
        return filterType;
    }

    /**
     * Returns the id of the selected center, or 0L when none is selected, so callers always
     * receive a non-null value to put in filters.
     */
    private Long getSscId(){
        Object ssccenter = model.getValue("ssccenter");
        Long sscId = 0L;
        if(ssccenter != null){
            DynamicObject dySSCCenter  = (DynamicObject)ssccenter;
            sscId = dySSCCenter.getLong("id");
        }
        return sscId;
    }

    /**
     * Only the first change in the change set is read. For entry fields its row index tells which
     * row changed; header fields use the index as well.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] data= e.getChangeSet();
        Object newValue= data[0].getNewValue();
        Object oldValue = data[0].getOldValue();
        int index = data[0].getRowIndex();
        if("multaskbill".equalsIgnoreCase(name)){
        	  // A condition belongs to the bill it was built for, so choosing another bill clears
        	  // that row's condition text, its JSON and its credit condition.
        	  model.setValue("condition", null, index);
            model.setValue("conditionjson", null, index);
            model.setValue("creditjson_tag", null, index);
        }else if("cpname".equalsIgnoreCase(name)){
            if(newValue != null) {
                //设置检查点编码、检查点描述
                model.beginInit();
                DynamicObject checkingPoint = (DynamicObject) newValue;
                String cpnumber = (String) checkingPoint.getString("number");
                String cpdescription = checkingPoint.getString("description");
                model.setValue("cpnumber", cpnumber, index);
                model.setValue("cpdescription", cpdescription, index);
                model.endInit();
                view.updateView();
            }
        } else if("isautoprocess".equalsIgnoreCase(name)){
            handleDisRule();
        }else if("taskduration".equalsIgnoreCase(name)){
            // Both time handlers compare against the other field and restore the old value when
            // the new one breaks the rule.
            taskDurationChanged(newValue, oldValue);
        }else if("warningtime".equalsIgnoreCase(name)){
            warningTimeChanged(newValue, oldValue);
        }
        else if ("condition".equals(name)&&(newValue==null || StringUtils.isEmpty(newValue+""))){

            // When the condition text is emptied, the hidden JSON and credit condition of that row
            // are cleared too, so the row keeps no stale filter.
            model.setValue("conditionjson", null, index);
            model.setValue("creditjson_tag", null, index);

        } else if("startdate".equals(name) || "enddate".equals(name)){
            //限制时间范围不能超过一年
            restrictDate(name);
        }
    }

    /**
     * Null return data means the filter form closed without returning anything, and the model is
     * left unchanged. The action id tells a row condition ("billSelect") from the header condition
     * ("taskSelect").
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if(e.getReturnData() != null){
            if("billSelect".equals(e.getActionId())){
                int rowIndex = Integer.parseInt(this.getPageCache().get("taskbillentry#rowindex"));
                Map<String,String> ret = (Map<String,String>)e.getReturnData();
                // An empty result map clears the row's condition, its JSON and its credit
                // condition.
                if(ret.size() == 0){
                    model.setValue("condition", null, rowIndex);
                    model.setValue("conditionjson", null, rowIndex);
                    model.setValue("creditjson_tag", null, rowIndex);
                    return;
                }
                String filter = (String) ret.get("filter");
                String filterJson = (String) ret.get("filterCondition");
                String creditFilter = (String) ret.get("creditFilter");
                String creditFilterCondition = (String) ret.get("creditFilterCondition");
                // Builds the display text "(filter)" + "并且" + "(creditFilter)". With filter "A"
                // and credit "B" it becomes "(A)并且(B)". With only "A" it first reads "(A)并且";
                // lastIndexOf then finds the connective at 3, and it is cut, giving "(A)". With
                // only "B" the result is "(B)".
                StringBuffer sbFilter = new StringBuffer();
                String operateLogic = "";
                if(StringUtils.isNotEmpty(filter)){
                    sbFilter.append('(');
                    sbFilter.append(filter);
                    sbFilter.append(')');
                    operateLogic = ResManager.loadKDString("并且", "DisRuleFormPlugin_4",
                            "ssc-task-formplugin");
                    sbFilter.append(operateLogic);
                }
                if(StringUtils.isNotEmpty(creditFilter)){
                    sbFilter.append('(');
                    sbFilter.append(creditFilter);
                    sbFilter.append(')');
                }else {
                    // When both parts are empty the buffer is empty and lastIndexOf of the empty
                    // connective returns 0, which is not above 0, so nothing is cut and the
                    // condition becomes "".
                    int startIndex = sbFilter.lastIndexOf(operateLogic);
                    if(startIndex>0){
                        sbFilter = sbFilter.delete(startIndex, sbFilter.length());
                    }
                }
                model.setValue("condition", sbFilter.toString(), rowIndex);
                model.setValue("conditionjson", filterJson, rowIndex);
                model.setValue("creditjson_tag", creditFilterCondition,rowIndex);
            }else if("taskSelect".equals(e.getActionId())){
                // The task-level result is stored on header fields, not on an entry row, so it
                // needs no cached row index.
                Map<String,String> ret = (Map<String,String>)e.getReturnData();
                if(ret.size() == 0){
                    model.setValue("taskbillcondiontion", null);
                    model.setValue("taskbillcondiontionjson", null);
                    return;
                }
                String filter = (String) ret.get("filter");
                String filterJson = (String) ret.get("filterCondition");
                model.setValue("taskbillcondiontion", filter);
                model.setValue("taskbillcondiontionjson", filterJson);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // At 100 bill rows the size exceeds 99, so adding a 101st row is cancelled with a tip.
        if(evt.getItemKey().equals("newbillrow")){
            if(model.getEntryEntity("taskbillentry").size() > 99) {
                view.showTipNotification(ResManager.loadKDString("一个质检方案只支持抽检最多100个业务单据。", "QualityCheckSchemePlugin_11", "ssc-task-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Moves an older scheme into the bill entry. The single bill, percentage and sample count go
     * into a new row 0, and the combined condition is split between that row and the header. It
     * does nothing when the entry already has rows, and the save at the end makes later opens take
     * that early return.
     */
    private void mulTaskBill() {
        if(model.getEntryEntity("taskbillentry").size() > 0){
            return;
        }
        logger.info("多选业务单据，编辑该质检方案时先保存，兼容旧数据" + model.getDataEntity().getPkValue());
        // A scheme whose old bill reference is gone is left unmigrated and only logged.
        DynamicObject taskBill = (DynamicObject)model.getValue("taskbill");
        if(taskBill == null){
            logger.info("该质检方案引用的业务单据已经被删除，" + model.getDataEntity().getPkValue());
            return;
        }
        String condition = model.getValue("taskbillcondiontion") == null ? "" : model.getValue("taskbillcondiontion") + "";
        String conditionJson = model.getValue("taskbillcondiontionjson") == null ? "" : model.getValue("taskbillcondiontionjson") + "";
        // Exactly one row is created, which is why every row-level value below uses index 0.
        model.batchCreateNewEntryRow("taskbillentry",1);
        model.setValue("multaskbill", taskBill.getPkValue(),0);
        model.setValue("scale", model.getValue("percentage"),0);
        model.setValue("samplesize", model.getValue("samplenum"),0);
        if(StringUtils.isNotEmpty(condition) && StringUtils.isNotEmpty(conditionJson)){
            // The older JSON holds the task and bill parts under the keys "taskparamfiler" and
            // "billparamfiler"; which of them are filled decides which branch below applies.
            Map<String,String> filterConditionMap = (Map<String,String>)SerializationUtils.fromJsonString(conditionJson, Map.class);
            String taskFilterJson = filterConditionMap.get("taskparamfiler");
            String billFilterJson = filterConditionMap.get("billparamfiler");
            if(StringUtils.isEmpty(billFilterJson) && StringUtils.isEmpty(taskFilterJson)){
                // Neither part present: row 0 gets the whole text and an empty JSON, and the
                // header condition is cleared.
                model.setValue("conditionjson", billFilterJson,0);
                model.setValue("condition", condition,0);
                model.setValue("taskbillcondiontion", null);
                model.setValue("taskbillcondiontionjson", null);
            }
            if(StringUtils.isNotEmpty(billFilterJson) && StringUtils.isBlank(taskFilterJson)){
                // Only a bill part: it stays on the row, and all parentheses are removed from the
                // text, since only the bill part remains.
                model.setValue("conditionjson", billFilterJson,0);
                model.setValue("condition", condition.replaceAll("\\(", "").replaceAll("\\)", ""),0);
                model.setValue("taskbillcondiontionjson", null);
                model.setValue("taskbillcondiontion", null);
            }
            if(StringUtils.isEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)){
                // Only a task part: the row condition is cleared, and the JSON and the text
                // without parentheses go to the header.
                model.setValue("conditionjson", null,0);
                model.setValue("condition", null,0);
                model.setValue("taskbillcondiontionjson", taskFilterJson);
                model.setValue("taskbillcondiontion", condition.replaceAll("\\(", "").replaceAll("\\)", ""));
            }
            if(StringUtils.isNotEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)){
                model.setValue("conditionjson", billFilterJson,0);
                model.setValue("taskbillcondiontionjson", taskFilterJson);
                String and  = ResManager.loadKDString("并且","QualityCheckSchemePlugin_9","ssc-task-formplugin");
                String or = ResManager.loadKDString("或者","QualityCheckSchemePlugin_10","ssc-task-formplugin");
                // Both parts: the text is split at ")并且(" or ")或者(". For "(X)并且(Y)" the regex
                // split gives "(X" and "Y)", so the row gets "X" and the header gets "Y". When
                // neither connective is found, the texts stay as they were.
                String splitTextAnd = ")" + and + "(" ;
                String splitTextOr = ")" + or + "(" ;
                String splitTextAnd2 = "\\)" + and + "\\(" ;
                String splitTextOr2 = "\\)" + or + "\\(" ;
                if(condition.contains(splitTextAnd)){
                    String billCondition = condition.split(splitTextAnd2)[0];
                    String taskCondition = condition.split(splitTextAnd2)[1];
                    model.setValue("condition", billCondition.replaceAll("\\(", ""),0);
                    model.setValue("taskbillcondiontion", taskCondition.replaceAll("\\)", ""));
                }else if(condition.contains(splitTextOr)){
                    String billCondition = condition.split(splitTextOr2)[0];
                    String taskCondition = condition.split(splitTextOr2)[1];
                    model.setValue("condition", billCondition.replaceAll("\\(", ""),0);
                    model.setValue("taskbillcondiontion", taskCondition.replaceAll("\\)", ""));
                }
            }
        }
        getView().updateView("taskbillentry");
        // Saves the whole data entity at once, so the migration lasts even if the user leaves the
        // form without saving.
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
    }

    /**
     * Maps isautoprocess to disrule: "1" sets "1" and leaves it editable, "0" sets "0" and locks
     * it, and any other value, including empty, sets "0" but leaves it editable.
     */
    private void handleDisRule() {
        //是否质检后自动流转交接控制分配规则
        String isautoprocess = (String) model.getValue("isautoprocess");
        if("1".equalsIgnoreCase(isautoprocess)){
            model.setValue("disrule", "1");
            view.setEnable(true, "disrule");
        } else if("0".equalsIgnoreCase(isautoprocess)){
            model.setValue("disrule", "0");
            view.setEnable(false, "disrule");
        }else{
            model.setValue("disrule", "0");
            view.setEnable(true, "disrule");
        }
    }

    /**
     * Decides whether the row filter form can open at once or a confirm dialog must come first. It
     * reads the bill number and name that isValidTaskBill cached, then looks up the bill's
     * application object.
     */
    private void showBillFilterF7Form(String conditionjson,String creditJson){
        IPageCache pageCache = getView().getPageCache();
        String taskBillNum = pageCache.get("taskBillNum");
        String taskBillName = pageCache.get("taskBillName");
        // An empty application object with an empty credit condition falls through and opens the
        // form directly with no application object.
        String appObj = QualityCheckCreditHelper.queryAppObjNum(taskBillNum);
        //appObj为null，代表没有可用的信用参数，
        if(StringUtils.isEmpty(appObj)){
            //creditJson不为空删除信用参数
            if ((StringUtils.isNotEmpty(creditJson))) {
                showCreditArgsChangeForm(taskBillName);
                return;
            }
        } else{
            //判断信用参数是否与保存的不一致
            boolean isChange = checkAppObjChange(appObj, creditJson);
            if(isChange){
                //应用对象不一致，提示用户重设抽检参数
                showAppObjChangeForm(appObj,taskBillNum,taskBillName);
                return;
            }
        }
        // Reached when no confirmation is needed: the form opens with the current credit
        // condition.
        openBillFilterF7Form(conditionjson, creditJson, taskBillNum, appObj);
    }

    /**
     * Asks for Yes/No; the answer arrives in confirmCallBack under CONFIRM_CREDIT_ARGS_CHANGE,
     * where Yes opens the form without a credit condition.
     */
    private void showCreditArgsChangeForm(String taskBillName) {
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_CREDIT_ARGS_CHANGE, this);
        this.getView().showConfirm(String.format(ResManager.loadKDString("检测到%s未配置可用的信用参数，打开抽检参数条件页面将自动删除报账信用条件，请问继续打开吗?", "QualityCheckSchemePlugin_14",
                "ssc-task-formplugin"),taskBillName),
                MessageBoxOptions.YesNo,
                confirmCallBack);
    }

    /**
     * Opens the shared filter form in bill mode (isBill true) without blocking the view. Its
     * result comes back to closedCallBack under "billSelect" and is written to the cached row.
     */
    private void openBillFilterF7Form(String json, String creditJson,String taskBillNum,String appObj) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_qualitycheckscalef7");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("isBill",true);
        showParameter.setCustomParam("taskBill",taskBillNum);
        Object ssc = this.getModel().getValue("ssccenter");
        // The center id is passed only when a center is set; otherwise the filter form gets no
        // "ssc" parameter.
        if(ssc != null){
            showParameter.setCustomParam("ssc",((DynamicObject)ssc).getLong("id"));
        }
        showParameter.setCustomParam("json",json);
        CloseCallBack closeCallBack = new CloseCallBack(this, "billSelect");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("appObj",appObj);
        showParameter.setCustomParam("creditJson",creditJson);
        showParameter.setCaption(ResManager.loadKDString("抽检参数条件","QualityCheckSchemePlugin_12","ssc-task-formplugin"));
        this.view.showForm(showParameter);
    }

    /**
     * On Yes, either dialog reopens the filter form with an empty credit condition; on No nothing
     * happens. The application-object case takes appObj from the cache that showAppObjChangeForm
     * filled, while the no-credit case passes an empty one.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if(CONFIRM_APP_OBJ_CHANGE.equals(event.getCallBackId())){
            if(event.getResult() == MessageBoxResult.Yes){
                IPageCache pageCache = this.getView().getPageCache();
                String taskBillNum = pageCache.get("taskBillNum");
                //信用参数的应用对象
                String appObj = pageCache.get("appObj");
                int rowIndex = Integer.parseInt(this.getPageCache().get("taskbillentry#rowindex"));
                String json =model.getValue("conditionjson",rowIndex) + "";
                //删除信用
                openBillFilterF7Form(json,"", taskBillNum,appObj);
            }
        }else if(CONFIRM_CREDIT_ARGS_CHANGE.equals(event.getCallBackId())){
            if (event.getResult() == MessageBoxResult.Yes) {
                IPageCache pageCache = this.getView().getPageCache();
                String taskBillNum = pageCache.get("taskBillNum");
                //信用参数的应用对象
                String appObj = "";
                int rowIndex = Integer.parseInt(this.getPageCache().get("taskbillentry#rowindex"));
                String json =model.getValue("conditionjson",rowIndex) + "";
                //删除信用
                openBillFilterF7Form(json,"", taskBillNum,appObj);
            }
        }
    }

    /**
     * Opens the same filter form in task mode (isBill false), with no bill, application object or
     * credit condition. The result returns under "taskSelect" to the header fields.
     */
    private void showTaskFilterF7Form(String json) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_qualitycheckscalef7");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("isBill",false);
        Object ssc = this.getModel().getValue("ssccenter");
        if(ssc != null){
            showParameter.setCustomParam("ssc",((DynamicObject)ssc).getLong("id"));
        }
        showParameter.setCustomParam("json",json);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskSelect");
        showParameter.setCloseCallBack(closeCallBack);
        this.view.showForm(showParameter);
    }

    /**
     *
     * @param appObj
     * @param creditJson
     * @return true：应用对象不一致，false:一致
     */
    private boolean checkAppObjChange(String appObj, String creditJson) {
        //没有选择信用参数，与应用对象没有任何关系
        if (StringUtils.isEmpty(creditJson)) {
            // With no stored credit condition nothing can mismatch, so the form may open as it is.
            return Boolean.FALSE;
        }
        // The stored JSON is read as a CreditFilterCondition. For example, bill object "A" against
        // stored object "B" returns true, and the caller asks before dropping the credit
        // condition.
        CreditFilterCondition condition = SerializationUtils.fromJsonString(creditJson, CreditFilterCondition.class);
        String conditionAppObj = condition.getAppObj();
        if (appObj.equals(conditionAppObj)) {
            //信用参数的应用对象与业务单据的一致
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The application object is cached before the dialog opens because confirmCallBack runs later
     * and reads it from the cache, not from a parameter.
     */
    private void showAppObjChangeForm(String appObj,String taskBillNum,String taskBillName){
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("appObj", appObj);
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_APP_OBJ_CHANGE, this);
        String appObjName = QualityCheckCreditHelper.queryAppObjName(taskBillNum,appObj);
        this.getView().showConfirm(String.format(ResManager.loadKDString("检测到%1$s的信用参数的应用对象是%2$s，与配置的报账信用条件不同，打开抽检参数条件页面将自动删除报账信用条件，请问继续打开吗?", "QualityCheckSchemePlugin_13",
                "ssc-task-formplugin"),taskBillName,appObjName),
                MessageBoxOptions.YesNo,
                confirmCallBack);
    }

    /**
     * Fails with a tip when no bill is chosen or the bill has no bound bill. On success it caches
     * the bound bill's number and name for the condition-form flow.
     */
    private boolean isValidTaskBill(DynamicObject billType) {
        if(billType == null){
            view.showTipNotification(ResManager.loadKDString("请您先选择业务单据类型。","QualityCheckSchemePlugin_0","ssc-task-formplugin"));
            return false;
        }
        // The full task_taskbill record is loaded because the row value may not carry the bindbill
        // reference.
        DynamicObject billTypeFull = BusinessDataServiceHelper.loadSingle(billType.getPkValue(), "task_taskbill");
        DynamicObject bindBill = (DynamicObject)billTypeFull.get("bindbill");
        if(bindBill == null){
            view.showTipNotification(ResManager.loadKDString("未找到该业务单据绑定的单据，请确认该业务单据绑定的单据是否存在。","QualityCheckSchemePlugin_1","ssc-task-formplugin"));
            return false;
        }
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("taskBillNum", bindBill.getString("number"));
        pageCache.put("taskBillName", bindBill.getString("name"));
        return true;
    }

    /**
     * 变更任务期限时进行检查
     * @param newValue
     */
    private void taskDurationChanged(Object newValue, Object oldValue) {
        // A cleared value is accepted without checks. For example, with warning time 5 a new
        // duration of 3 is below it and is reverted, and a duration of 0 or less is always
        // reverted.
        if(newValue == null){
            return;
        }
        Integer newVal = (Integer) newValue;
        Integer warnTime = (Integer) model.getValue("warningtime");
        String tipInfo = null;
        if(newVal <= 0){
            tipInfo = ResManager.loadKDString("任务期限（小时）应大于0。","QualityCheckSchemePlugin_2","ssc-task-formplugin");
        }else if(0 < newVal && newVal < warnTime){
            tipInfo = ResManager.loadKDString("任务期限（小时）应大于预警时间","QualityCheckSchemePlugin_3","ssc-task-formplugin");
        }
        if (StringUtils.isNotEmpty(tipInfo)){
            // The old value is restored inside beginInit/endInit so the restore does not fire
            // propertyChanged again.
            model.beginInit();
            model.setValue("taskduration", oldValue);
            model.endInit();
            view.showTipNotification(tipInfo);
        }
    }

    /**
     * 变更预警时间时进行检查
     * @param newValue
     */
    private void warningTimeChanged(Object newValue, Object oldValue) {
        // Rejects a warning time when no duration is set or the duration is 0, when the time is
        // negative, or when it exceeds the duration. For example, duration 8 with warning 10 is
        // reverted, while 0 and 8 are accepted.
        if(newValue == null){
            return;
        }
        Integer newVal = (Integer) newValue;
        Integer taskDuration = (Integer) model.getValue("taskduration");
        String tipInfo = null;
        if(taskDuration == null || taskDuration == 0){
            tipInfo = ResManager.loadKDString("请先录入任务期限（小时）","QualityCheckSchemePlugin_4","ssc-task-formplugin");
        }else if(newVal < 0){
            tipInfo = ResManager.loadKDString("预警时间（小时）不能小于0","QualityCheckSchemePlugin_5","ssc-task-formplugin");
        }else if(0 < newVal && newVal > taskDuration){
            tipInfo = ResManager.loadKDString("预警时间（小时）不能大于任务期限时长","QualityCheckSchemePlugin_6","ssc-task-formplugin");
        }
        if (StringUtils.isNotEmpty(tipInfo)){
            model.beginInit();
            model.setValue("warningtime", oldValue);
            model.endInit();
            view.showTipNotification(tipInfo);
        }
    }

    /**
     * 限制开始时间和结束时间的时间范围不能超过一年
     * @param changedDateTag 发生改变的是开始时间还是结束时间:startdate,enddate
     */
    private void restrictDate(String changedDateTag) {
        // Keeps the two dates within one year of each other. Setting the start limits the end
        // picker to the span from start to start plus one year, and setting the end limits the
        // start picker to the span from end minus one year to end. An existing date outside the
        // span is moved to its edge, so an end 18 months after a new start becomes exactly one
        // year after it.
        if("startdate".equals(changedDateTag)){
            Date minDate = (Date) getModel().getValue("startdate");
            if(minDate == null){
                return;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(minDate);
            cal.add(Calendar.YEAR, 1);
            Date maxDate = cal.getTime();
            DateEdit endDateEdit = this.getView().getControl("enddate");
            endDateEdit.setMinDate(minDate);
            endDateEdit.setMaxDate(maxDate);
            Date endDate = (Date) getModel().getValue("enddate");
            if(endDate != null && endDate.after(maxDate)){
                getModel().setValue("enddate", maxDate);
            }
        }else {
            Date maxDate = (Date) getModel().getValue("enddate");
            if(maxDate == null){
                return;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(maxDate);
            cal.add(Calendar.YEAR, -1);
            Date minDate = cal.getTime();
            DateEdit startDateEdit = this.getView().getControl("startdate");
            startDateEdit.setMinDate(minDate);
            startDateEdit.setMaxDate(maxDate);
            Date startDate = (Date) getModel().getValue("startdate");
            if(startDate != null && startDate.before(minDate)){
                getModel().setValue("startdate", minDate);
            }
        }
    }
}
