/*
 * Backs the distribution-rule edit form and its import for one shared service center. The form has
 * a bill-type entry whose rows carry a filter rule and its JSON, a card entry whose rows pair a
 * user group with an org range, and an org entry that mirrors the org range of the selected card
 * row. Icon clicks and filter-rule buttons open dialogs, and closedCallBack sends each dialog's
 * result back into the rows by its action id. Row clicks and deletions keep the org entry in step
 * with the selected card row. For import, initImportData must run before beforeImportData, because
 * it fills the page cache with the center id and fills both lookup maps that beforeImportData
 * reads.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class DisRuleFormPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * Card entry where each row holds one user group, a remark and a multi-valued org range
     * ("orgrange").
     */
    private static final String ENTRYENTITY1 = "entryentity1";
    /**
     * Entry with one "orgname" row per org of the currently selected card row; afterDoOperation
     * and the org dialog write its ids back to that row's org range.
     */
    private static final String ENTRYENTITY2 = "entryentity2";

    /**
     * 任务类型
     */
    Map<String, DynamicObject> number2TaskTypeMap;
    /**
     * 业务单据
     */
    Map<String, DynamicObject> number2BillTypeMap;

    /**
     * Passed to the org tree F7 as its "orgFuncId" custom parameter.
     */
    private static String ORGTYPE = "10";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Routes clicks on the user icons and on the filterrule text button to click(), row clicks on
     * the bill-type grid and card entry to entryRowClick(), and F7 opening on tasktype and
     * billtype to beforeF7Select().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap","advcontoolbarap1");
        this.addClickListeners("editusericon",
                "usergroupaddicon");
        AbstractGrid grid = this.getView().getControl("entryentity");
        AbstractGrid grid1 = this.getView().getControl(ENTRYENTITY1);
        grid.addRowClickListener(this);
        grid1.addRowClickListener(this);

        //获取任务类型控件
        BasedataEdit tasktype = (BasedataEdit) this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        // 获取业务单据控件
        BasedataEdit billtype = (BasedataEdit) this.getControl("billtype");
        billtype.addBeforeF7SelectListener(this);

        TextEdit priEdit = (TextEdit) this.getControl("filterrule");
        priEdit.addButtonClickListener(this);
    }

    /**
     * Stops the "deleteentry2" operation when only one org row is left, so the delete button
     * cannot empty the org range. For example, with a row count of 1 the operation is cancelled
     * and a tip is shown; with 2 rows it goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) e.getSource();
            if (deleteEntry.getOperateKey().equals("deleteentry2") && this.getModel().getEntryRowCount(ENTRYENTITY2) == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("组织范围不允许为空", "DisRuleFormPlugin_0", "ssc-task-formplugin"));
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The operation key selects the follow-up step; any other key does nothing.
        switch(e.getOperateKey()) {
            case "deleteentry2":
                // After an org row is deleted, the ids of the remaining rows are collected and
                // written back as the org range of the current card row, so the card and the org
                // entry stay in step.
                DynamicObjectCollection bosOrgIDCol = this.getModel().getEntryEntity(ENTRYENTITY2);
                List<Long> orgIdList = new ArrayList<>();
                for (DynamicObject bosOrgDyObj : bosOrgIDCol) {
                    orgIdList.add(bosOrgDyObj.getDynamicObject("orgname").getLong("id"));
                }
                this.setOrgRangeSelected(orgIdList);
                break;
            case "save":
                // A failed or missing save result stops here, so neither the reselect nor the data
                // sync runs.
                if(e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
                    return;
                }
                // Reselects the first card row after saving, when there is one, so a card row is
                // selected again.
                if (this.getModel().getEntryEntity(ENTRYENTITY1).size() > 0) {
                    AbstractGrid grid1 = this.getView().getControl(ENTRYENTITY1);
                    grid1.selectRows(0);
                }
                boolean isSuccess = e.getOperationResult().isSuccess();
                if (isSuccess) {
                    DynamicObject disRuleObj = this.getModel().getDataEntity();
                    DisRuleDataSyncHelper dataSyncHelper = new DisRuleDataSyncHelper();
                    // Sync runs only after a successful save and receives the whole saved data
                    // entity.
                    dataSyncHelper.keepDataSync(disRuleObj);
                }
                break;
            case "dis_user_org_add":
                // The org-user dialog opens only when the "dis_user_org_add" operation itself
                // succeeded.
                if(e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
                    return;
                }
                openAddOrgView();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first entry of the change set is read. When filterrule changes to a value whose
     * string form is blank, the text is set to "" and both JSON tags on that row are reset to an
     * empty filter condition, so the filter dialog reopens with no conditions.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeProperty = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        if(changeProperty.equals("filterrule")) {
            Object newFilterRule = changeData.getNewValue();
            int changeIndex = changeData.getRowIndex();
            if(StringUtils.isBlank(newFilterRule + "")) {
                model.setValue("filterrule", "",changeIndex);
                model.setValue("filterrulejson_tag", "{\"filterRow\":[],\"forList\":false}", changeIndex);
                model.setValue("applycreditleveljoson_tag", "{\"filterRow\":[],\"forList\":false}", changeIndex);
            }
        }
    }


    /**
     * In edit status the number and the shared service center are locked. In add-new status the
     * number stays editable.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if(opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number","ssccenter"});
        }else if(OperationStatus.ADDNEW.equals(opStatus)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
        }

        // With no card rows there is nothing to select. Otherwise the first card row is selected,
        // so later code that reads the current row index of entryentity1 has a row to work on.
        if(((DynamicObjectCollection) this.getModel().getValue(ENTRYENTITY1)).isEmpty()) {
            return;
        }
        CardEntry entryentity = (CardEntry)this.getControl(ENTRYENTITY1);
        entryentity.selectRows(0);
    }



    /**
     * 打开组织用户弹框
     */
    private void openAddOrgView() {
        String sscID = this.getSscID();
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setCustomParam("sscid", sscID);
        parameEdit.setFormId("task_dis_org_user_input");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dis_user_org_add");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 获取共享中心ID
     */
    private String getSscID() {
        String sscID = "";
        Object ssc = this.getModel().getValue("ssccenter");
        if(ssc != null) {
            sscID = ((DynamicObject)ssc).getString("id");
        }
        return sscID;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control selects the branch; any other key is ignored.
        String key = ((Control)evt.getSource()).getKey();
        if("filterrule".equals(key)) {
            IDataModel model = getModel();

            // The filter rule belongs to the current row of the bill-type entry, so that row's
            // billtype must be set and must resolve to a bound bill number before the filter
            // dialog can open.
            int index = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject billType = (DynamicObject)model.getValue("billtype", index);
            if(billType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请您先选择业务单据！","DisRuleFormPlugin_1", "ssc-task-formplugin"));
                return;
            }
            String taskBill = getTaskBill(billType);
            if(StringUtils.isEmpty(taskBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到该业务单据绑定的单据，请确认该业务单据绑定的单据是否存在！","DisRuleFormPlugin_2", "ssc-task-formplugin"));
                return;
            }

            getBillFilter(taskBill, index);
        }else if("editusericon".equals(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
            editSelectedOrgRange(rowIndex);
        }else if("usergroupaddicon".equals(key)) {
            // Adding orgs needs an existing card row, because the selection is written into the
            // current card row's org range.
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY1);
            if(entries == null || entries.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先点击用户组与组织配置的增加按钮，新增用户组织范围分录。","DisRuleFormPlugin_3", "ssc-task-formplugin"));
                return;
            }
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
            showSelecteOrgF7(rowIndex);
        }
    }

    /**
     * Looks up the task bill record by the selected bill type's primary key, loading only
     * "bindbill", and returns the bound bill's number. If no record matches it returns "", and the
     * caller then shows a tip.
     */
    private String getTaskBill(DynamicObject billType) {
        Object id = billType.getPkValue();
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject dycBindBill = BusinessDataServiceHelper.loadSingle("task_taskbill", "bindbill", new QFilter[]{qf});
        if(dycBindBill == null) {
            return "";
        }
        return dycBindBill.getString("bindbill.number");
    }



    /**
     * Opens the filter dialog non-modally, seeded with the row's stored filter JSON and
     * credit-level JSON so that existing conditions show up. The row index is not passed on:
     * closedCallBack writes the result to whichever bill-type row is current when the dialog
     * closes.
     */
    private void getBillFilter(String taskBill, int index) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_disrulef7");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("taskBill", taskBill);
        showParameter.setCustomParam("json", getModel().getValue("filterrulejson_tag", index));
        showParameter.setCustomParam("creditleveljson", getModel().getValue("applycreditleveljoson_tag", index));
        showParameter.setCustomParam("fromWhere", "disrule");
        showParameter.setCustomParam("sscid", this.getSscID());
        CloseCallBack closeCallBack = new CloseCallBack(this, "filterrule");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A null return value (the dialog was closed without a result) leaves the form unchanged.
        if(e.getReturnData() == null) {
            return;
        }
        if(e.getActionId().equals("dis_user_org_add")) {
            // The head step runs first because it may append the card row. The body step then
            // refills the org entry from the same returned "orglist", and the last card row is
            // selected afterwards.
            setOrgUserEntryHead(e);
            setOrgUserEntryBody(e);
            int entryCount = this.getModel().getEntryRowCount(ENTRYENTITY1);
            CardEntry entryentity = (CardEntry)this.getControl(ENTRYENTITY1);
            entryentity.selectRows(entryCount -1);
        }else if("filterrule".equals(e.getActionId())){
            // Builds the display text from two parts. For example, with filter1 "A", credit-level
            // JSON whose last row has logic "0", and filter "B", the text is "(A)" + the "and"
            // text + "(B)".
            Map<String, String> ret = (Map<String, String>)e.getReturnData();
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            String filter = ret.get("filter");
            String filter1 = ret.get("filter1");
            String creditLevelJson = ret.get("filterCondition1");
            String andLogic = "";
            String operateLogic = "";
            StringBuffer sbFilter = new StringBuffer();
            // The credit-level part is used only when both its text and its JSON are present;
            // otherwise operateLogic stays "".
            if(StringUtils.isNotEmpty(filter1) && StringUtils.isNotEmpty(creditLevelJson)) {
                sbFilter.append('(');
                sbFilter.append(filter1);
                sbFilter.append(')');
                FilterCondition fc2 = (FilterCondition)SerializationUtils.fromJsonString(creditLevelJson,FilterCondition.class);
                List<SimpleFilterRow> filterRows = fc2.getFilterRow();
                // The connector comes from the logic of the last credit-level filter row: "0"
                // gives the "and" text and any other value gives the "or" text.
                andLogic = filterRows.get(filterRows.size() - 1).getLogic();
                if("0".equals(andLogic)) {
                    operateLogic = ResManager.loadKDString("并且","DisRuleFormPlugin_4", "ssc-task-formplugin");
                }else {
                    operateLogic = ResManager.loadKDString("或者","DisRuleFormPlugin_5", "ssc-task-formplugin");
                }
                sbFilter.append(operateLogic);
            }
            // The main filter is appended whenever its text is present.
            // Otherwise the buffer keeps at most the parenthesised credit part.
            if(StringUtils.isNotEmpty(filter)) {
                sbFilter.append('(');
                sbFilter.append(filter);
                sbFilter.append(')');
            }else {
                // Trace: with filter1 "A" and no main filter the buffer is "(A)" + connector, so
                // lastIndexOf finds the connector at index 3 and the delete leaves "(A)". If both
                // parts are missing the buffer is empty, lastIndexOf("") returns 0, and nothing is
                // deleted.
                int startIndex = sbFilter.lastIndexOf(operateLogic);
                if(startIndex > 0) {
                    sbFilter = sbFilter.delete(startIndex, sbFilter.length());
                }

            }
            model.setValue("filterrule", sbFilter.toString(), rowIndex);
            // The raw condition JSON is stored next to the text so that getBillFilter can pass it
            // back to the dialog next time.
            model.setValue("filterrulejson_tag", ret.get("filterCondition"), rowIndex);
            model.setValue("applycreditleveljoson_tag", ret.get("filterCondition1"), rowIndex);

        }else if("orgrangeSelected".equals(e.getActionId())){
            // The org entry is rebuilt from the F7 selection first, and the same ids then become
            // the current card row's org range.
            List<Long> disOrgIdList = getSelectedOrgIDs(e);
            buildOrgEntryCardByDisOrgIDs(disOrgIdList);
            setOrgRangeSelected(disOrgIdList);
        }
    }

    /**
     * Resolves the ids to org records and sets them as the multi-valued org range of the current
     * card row. An empty or null list gives an empty map, which clears the range.
     */
    private void setOrgRangeSelected(List<Long> disOrgIdList) {
        Map<Long, DynamicObject> orgRangeMap = buildMultBaseDataValue(disOrgIdList, "bos_org");
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
        this.getModel().setValue("orgrange", orgRangeMap , rowIndex);
    }

    /**
     * Fills the org entry from the dialog's "orglist". Clearing and batch row creation both happen
     * between beginInit and endInit, and updateView then refreshes the entry explicitly.
     */
    private void setOrgUserEntryBody(ClosedCallBackEvent e) {
        Map<String, Object> returnMap = (Map<String, Object>)e.getReturnData();
        List<Long> orgList = (List<Long>)returnMap.get("orglist");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 开始初始化数据
        model.beginInit();

        // 清空组织分录
        model.deleteEntryData(ENTRYENTITY2);
        TableValueSetter vs = new TableValueSetter();
        vs.addField("orgname");
        for (Long key : orgList) {
            vs.addRow(new Object[] {key});
        }

        model.batchCreateNewEntryRow(ENTRYENTITY2, vs);
        // 结束初始化数据
        model.endInit();

        this.getView().updateView("entryentity2");
    }



    /**
     * Replaces the org entry rows with one row per id. The old rows are cleared before beginInit,
     * and the ids are unboxed into long. An empty list leaves the entry empty.
     */
    private void buildOrgEntryCardByDisOrgIDs(List<Long> disOrgIdList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(ENTRYENTITY2);
        // 开始初始化数据
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("orgname");
        for (long key : disOrgIdList) {
            vs.addRow(new Object[] {key});
        }
        model.batchCreateNewEntryRow(ENTRYENTITY2, vs);

        // 结束初始化数据
        model.endInit();
        this.getView().updateView("entryentity2");
    }


    /**
     * Writes the dialog result into a card row. When the returned map has "rowindex", that
     * existing row is overwritten; otherwise one new row is appended and its index replaces the
     * default 0. "usergroupid" arrives as text and is parsed with Long.valueOf.
     */
    private void setOrgUserEntryHead(ClosedCallBackEvent e) {
        Map<String, Object> returnMap = (Map<String, Object>)e.getReturnData();
        String userGroup = returnMap.get("usergroupid").toString();
        String remark = returnMap.get("remark").toString();
        Map<Long, DynamicObject> orgRangeMap = new HashMap<>();
        List<Long> orgIDList = buildIDList(returnMap);
        orgRangeMap = buildMultBaseDataValue(orgIDList, "bos_org");
        // 获取编辑行行号
        int[] rows = new int[]{0};
        Object rowNumber = returnMap.get("rowindex");
        if(rowNumber != null) {
            rows[0] = Integer.parseInt(rowNumber.toString());
        }else {
            rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY1,1);
        }
        this.getModel().setValue("orgrange", orgRangeMap , rows[0]);
        this.getModel().setValue("usergroup", Long.valueOf(userGroup), rows[0]);
        this.getModel().setValue("remark", remark, rows[0]);
    }

    /**
     * Returns the dialog's "orglist" exactly as returned; there is no conversion or null handling.
     */
    private List<Long> buildIDList(Map<String, Object> returnMap) {
        List<Long> orgList = (List<Long>)returnMap.get("orglist");
        return orgList;
    }

    /**
     * Maps each id to its org record, loading only id, number and name. Null or empty ids, or a
     * null metaType, return an empty map without running a query. Ids with no record are simply
     * absent, and duplicate ids collapse into one key.
     */
    private Map<Long, DynamicObject> buildMultBaseDataValue(List<Long> orgIDList, String metaType) {
        Map<Long, DynamicObject> mulBaseDataValueMap = new HashMap<Long, DynamicObject>();
        if(orgIDList == null || orgIDList.isEmpty()) {
            return mulBaseDataValueMap;
        }
        if(StringUtils.isNull(metaType)) {
            return mulBaseDataValueMap;
        }

        QFilter orgFilter = new QFilter("id", "in", orgIDList);
        ORM orm = ORM.create();
        DataSet orgset = orm.queryDataSet(this.getClass().getName() + ".query multbaseDataValue", metaType, "id,number,name", new QFilter[]{orgFilter});
        DynamicObjectCollection dycol = ORMUtil.toDynamicObjectCollection(orgset, metaType);

        for(DynamicObject orgOjb : dycol) {
            mulBaseDataValueMap.put(orgOjb.getLong("id"), orgOjb);
        }
        return mulBaseDataValueMap;
    }

    /**
     * Clicking a card row shows that row's orgs in the org entry. The dirty flag is saved first
     * and restored to false if the form was clean, so just browsing rows does not mark the form as
     * modified. For example, a clean form stays clean after a click, and an edited form stays
     * dirty.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        if(e.getSource() instanceof CardEntry && ((CardEntry)e.getSource()).getKey().equals(ENTRYENTITY1)) {
            int rowIndex = e.getRow();
            List<Long> disOrgIDList = getOrgRangeListIDs(rowIndex);
            boolean isChanged = this.getModel().getDataChanged();
            buildOrgEntryCardByDisOrgIDs(disOrgIDList);
            if(!isChanged) {
                this.getModel().setDataChanged(false);
            }
        }
    }


    /**
     * When the last card row is deleted there is no selected row whose orgs could be shown, so the
     * org entry is cleared as well.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if(ENTRYENTITY1.equals(entryName)) {
            int rowCount = model.getEntryRowCount(ENTRYENTITY1);
            if(rowCount == 0) {
                model.deleteEntryData(ENTRYENTITY2);
            }
        }

    }



    /**
     * Packs the selected card row into "dis_editmap" for the shared org/user dialog. Org ids go in
     * as strings under "orgrang", the user group is -1 when empty, and the row index is a string
     * that setOrgUserEntryHead later parses back to choose the row to overwrite.
     */
    private void editSelectedOrgRange(int rowIndex) {
        Map<String, Object> cusParamMap = new HashMap<>();
        String remark = getRemarkValue(rowIndex);
        // 组织范围ID列表
        List<Long> disOrgIDList = getOrgRangeListIDs(rowIndex);
        // 用户组ID
        Long userGroupID = getUserGroupID(rowIndex);
        cusParamMap.put("orgrang", this.fromLongToStr(disOrgIDList));
        cusParamMap.put("usergroup", userGroupID);
        cusParamMap.put("remark", remark);
        cusParamMap.put("rowindex", rowIndex + "");
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_dis_org_user_input");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("sscid", this.getSscID());
        parameEdit.setCustomParam("dis_editmap", cusParamMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dis_user_org_add");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * Converts each id to its string form, keeping order; an empty list gives an empty list.
     */
    private List<String> fromLongToStr(List<Long> LongList) {
        List<String> strList = new ArrayList<>(10);
        for (Long l : LongList) {
            strList.add(StringUtils.valueOf(Long.class, l));
        }
        return strList;
    }

    /**
     * Returns -1 when the row has no user group, otherwise the group's id.
     */
    private Long getUserGroupID(int rowIndex) {
        long userGroupID = -1;
        DynamicObject userGroupDyObj;
        IDataModel model = this.getModel();
        userGroupDyObj = (DynamicObject)model.getValue("usergroup", rowIndex);
        if(userGroupDyObj != null) {
            userGroupID = userGroupDyObj.getLong("id");
        }
        return userGroupID;
    }

    /**
     * A missing remark becomes "" so the dialog never receives null.
     */
    private String getRemarkValue(int rowIndex) {
        String remark = "";
        IDataModel model = this.getModel();
        Object remarkObj = model.getValue("remark", rowIndex);
        remark = remarkObj == null ? "" : remarkObj.toString();
        return remark;
    }

    /**
     * Each element of the multi-valued org range stores the referenced org's id under
     * "fbasedataid_id". A row without a range gives an empty list.
     */
    private List<Long> getOrgRangeListIDs(int rowIndex) {
        List<Long> disOrgIDList = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection disOrgCol = (DynamicObjectCollection)model.getValue("orgrange", rowIndex);

        if(disOrgCol == null) {
            return disOrgIDList;
        }

        for (DynamicObject dyobj : disOrgCol) {
            disOrgIDList.add(dyobj.getLong("fbasedataid_id"));
        }

        return disOrgIDList;
    }

    /**
     * Without a center the method shows a tip and returns without adding a filter. Task types are
     * limited to those whose orgfield is the current center.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String sscID = getSscID();
        if (StringUtils.isEmpty(sscID)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心！","DisRuleFormPlugin_6", "ssc-task-formplugin"));
            return;
        }
        BasedataEdit edit = (BasedataEdit)e.getSource();
        String key = edit.getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("tasktype".equals(key)) {
            QFilter orgFilter = new QFilter("orgfield", "=", Long.valueOf(sscID));
            showParameter.getListFilterParameter().setFilter(orgFilter);
        } else if ("billtype".equals(key)) {
            // For bill types the filter keeps those of this center with "effective" in {"1","2"}
            // and leaves out bill types already used in the bill-type entry. For example, rows
            // holding bill types 101 and 102 add "id not in {101,102}", and with no rows this
            // condition is skipped.
            ListFilterParameter parameter = showParameter.getListFilterParameter();
            // All conditions are combined into one filter, which is set once below.
            QFilter billFilter = new QFilter("ssccenter", "=", Long.valueOf(sscID));
            //生效
            billFilter.and(new QFilter("effective", "in",new String[]{"1", "2"}));
            //除去已选的单据类型
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            Set<Long> selectedIds = new HashSet<>(entries.size());
            for (DynamicObject dynObj : entries) {
                if(dynObj != null) {
                    selectedIds.add(dynObj.getLong("billtype.id"));
                }
            }
            if(selectedIds.size() > 0) {
                billFilter.and(new QFilter("id", "not in", selectedIds));
            }
            parameter.setFilter(billFilter);
        }
    }




    /**
     * Opens the org tree F7 as a modal, multi-select lookup sized 960 by 580. The orgs offered are
     * limited by getOrgPatternList, the current card row's orgs are preselected, and the result
     * comes back through the "orgrangeSelected" callback.
     */
    private void showSelecteOrgF7(int rowIndex) {
        Object objSSCCenter = this.getModel().getValue("ssccenter");
        if(objSSCCenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心！","DisRuleFormPlugin_6", "ssc-task-formplugin"));
            return;
        }
        DynamicObject sscCenter = (DynamicObject) objSSCCenter;
        // 定义显示参数
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);

        //只显示委托该共享中心的组织
        QFilter qFilter = getOrgPatternList(sscCenter.getString("id"));
        para.getListFilterParameter().setFilter(qFilter);

        List<Long> disOrgIDList = getOrgRangeListIDs(rowIndex);

        if (disOrgIDList != null && disOrgIDList.size() > 0) {
            para.setSelectedRows(disOrgIDList.toArray());

        }
        // 设置可以返回单据数据
        para.setLookUp(true);
        para.setBillFormId("bos_org");
        para.setCustomParam("orgFuncId", ORGTYPE);
        para.setShowTitle(false);
        para.setFormId("bos_orgtreelistf7");
        // 定义显示风格
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        // 回调监听和回调标识符
        para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
        // 显示单据
        this.getView().showForm(para);
    }

    /**
     * Restricts the orgs to the ids that OrgServiceHelper.getFromOrgs returns for this center with
     * fixed arguments. -10L is always appended, so the "in" condition never gets an empty value
     * list.
     */
    private QFilter getOrgPatternList(String sscidStr) {
        List<Long> orgpatternList = new ArrayList<>();
        orgpatternList = OrgServiceHelper.getFromOrgs("12", Long.valueOf(sscidStr), "10", Long.valueOf("0"));
        orgpatternList.add(-10L);
        return new QFilter("id", "in", orgpatternList);
    }

    /**
     * 获取用户选择组织范围的ID
     */
    private List<Long> getSelectedOrgIDs(ClosedCallBackEvent e) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        List<Long> orgIdList = new ArrayList<>();
        Long id;
        for (ListSelectedRow row : returnData) {
            id = (Long) row.getPrimaryKeyValue();
            orgIdList.add(id);
        }
        return orgIdList;
    }

    /**
     * Runs once before row checks. It collects every task type number and bill type number in the
     * file so each kind is loaded with a single query for the current center. The center is found
     * through the "sscNumber" distribute cache and its id is kept in the page cache for
     * beforeImportData.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        //获取所有的任务类型编码和业务单据编码
        HashSet<String> taskTypeNumbers = new HashSet<>();
        HashSet<String> billTypeNumbers = new HashSet<>();
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> rowMap : sourceDataList) {
            JSONObject row = (JSONObject)rowMap;
            taskTypeNumbers.add(row.getJSONObject("tasktype").getString("number"));
            for (Object obj : row.getJSONArray("entryentity")) {
                billTypeNumbers.add(((JSONObject)obj).getJSONObject("billtype").getString("number"));
            }
        }
        //查询出当前共享中心
        String sscNumber = SscDistributeCache.get("sscNumber");
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", sscNumber).toArray());
        this.getPageCache().put("sscId", ssc.getString("id"));
        DynamicObject[] taskTypes = BusinessDataServiceHelper.load(
                "task_tasktype",
                "id,number,enable",
                new QFilter[]{
                        new QFilter("number", "in", taskTypeNumbers),
                        new QFilter("orgfield", "=", ssc.getLong("id"))
                }
        );
        // Collectors.toMap requires the loaded numbers to be unique; a repeated number would throw
        // IllegalStateException.
        number2TaskTypeMap = Arrays.stream(taskTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
        DynamicObject[] billTypes = BusinessDataServiceHelper.load(
                "task_taskbill",
                "id,number,effective",
                new QFilter[]{
                        new QFilter("number", "in", billTypeNumbers),
                        new QFilter("ssccenter", "=", ssc.getLong("id"))
                }
        );
        number2BillTypeMap = Arrays.stream(billTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
    }

    /**
     * Checks one import row in order: uniqueness of number and of name (in the request language)
     * within the file, JSON shape of both rule tags, org range and user group of each card row,
     * then task type and bill types. The first three kinds of failure return at once, while task
     * type and bill type errors build up messages. Valid references get their "id" written into
     * the JSON.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);

        for (Object entryObj : row.getJSONArray("entryentity")) {
            JSONObject entry = (JSONObject)entryObj;
            // getJSONObject throws when the field holds text that is not a JSON object, and that
            // exception is what marks the tag as malformed.
            try {
                entry.getJSONObject("filterrulejson_tag");
            } catch (Exception e1) {
                e.setCancel(true);
                e.addCancelMessage(0,-1, ResManager.loadKDString("分配规则详情字段的JSON格式不正确", "DisRuleFormPlugin_17","ssc-task-formplugin"));
                return;
            }
            try {
                entry.getJSONObject("applycreditleveljoson_tag");
            } catch (Exception e1) {
                e.setCancel(true);
                e.addCancelMessage(0,-1, ResManager.loadKDString("提单人信用等级详情字段的JSON格式不正确", "DisRuleFormPlugin_18","ssc-task-formplugin"));
                return;
            }
        }
        // Relies on the center id that initImportData put in the page cache.
        long sscId = Long.parseLong(this.getPageCache().get("sscId"));
        for (Object entry : row.getJSONArray("entryentity1")) {
            JSONObject orgRange = ((JSONObject)entry).getJSONObject("orgrange");
            if (orgRange == null) {
                e.setCancel(true);
                e.addCancelMessage(0,-1, String.format(ResManager.loadKDString("%s：组织范围不能为空", "DisRuleFormPlugin_8","ssc-task-formplugin"), row.getString("number")));
                return;
            }
            // The org range number may list several org numbers separated by commas; checkOrg4Ssc
            // splits them.
            checkOrg4Ssc(sscId, this, ((JSONObject) entry).getJSONObject("orgrange").getString("number"), e);
            JSONObject userGroup = ((JSONObject)entry).getJSONObject("usergroup");
            if (userGroup == null) {
                e.setCancel(true);
                e.addCancelMessage(0,-1, String.format(ResManager.loadKDString("%s：用户组不能为空", "DisRuleFormPlugin_9","ssc-task-formplugin"), row.getString("number")));
                return;
            }
            checkUserGroup4Ssc(sscId, userGroup.getString("number"), e);
        }
        JSONObject taskType = row.getJSONObject("tasktype");
        DynamicObject taskTypeObj = number2TaskTypeMap.get(taskType.getString("number"));
        if (taskTypeObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0,-1, String.format(ResManager.loadKDString("%s：任务类型不存在", "DisRuleFormPlugin_10","ssc-task-formplugin"), taskType.getString("number")));
        } else if (!taskTypeObj.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0,-1, String.format(ResManager.loadKDString("%s：任务类型已禁用", "DisRuleFormPlugin_11","ssc-task-formplugin"), taskType.getString("number")));
        } else {
            taskType.put("id", taskTypeObj.getLong("id"));
        }
        JSONArray billTypeEntity = row.getJSONArray("entryentity");
        for (int i = 0; i < billTypeEntity.size(); i++) {
            JSONObject billType = billTypeEntity.getJSONObject(i).getJSONObject("billtype");
            DynamicObject billTypeObj = number2BillTypeMap.get(billType.getString("number"));
            if (billTypeObj == null) {
                e.setCancel(true);
                e.addCancelMessage(i,-1, String.format(ResManager.loadKDString("%s：业务单据不存在", "DisRuleFormPlugin_12","ssc-task-formplugin"), billType.getString("number")));
            } else if (!billTypeObj.getBoolean("effective")) {
                e.setCancel(true);
                e.addCancelMessage(0,-1, String.format(ResManager.loadKDString("%s：业务单据已失效", "DisRuleFormPlugin_13","ssc-task-formplugin"), billType.getString("number")));
            } else {
                billType.put("id", billTypeObj.getLong("id"));
            }
        }
    }
    /**
     * 校验组织是否委托共享中心
     */
    private void checkOrg4Ssc(long sscId, AbstractFormPlugin plugin, String orgNumbers, BeforeImportDataEventArgs e) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgNumbers)){
            return;
        }
        FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
        List<Long> orgList;
        Object orgListObj = formShowParameter.getCustomParam("orgList");
        if (orgListObj == null) {
            orgList = OrgServiceHelper.getFromOrgs("12", sscId, "10", 0L);
            formShowParameter.setCustomParam("orgList", orgList);
        } else {
            orgList = (List<Long>) orgListObj;
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query(
                "bos_org",
                "id,number",
                new QFilter("number","in", orgNumbers.split(",")).toArray()
        );
        for (DynamicObject org : orgs) {
            if (!orgList.contains(org.getLong("id"))) {
                e.setCancel(true);
                e.addCancelMessage(0,-1, String.format(
                        ResManager.loadKDString("组织范围中编码为%s的组织未委托该共享中心，请检查业务单元间协作关系", "DisRuleFormPlugin_14","ssc-task-formplugin") ,org.getString("number")
                ));
                return;
            }
        }
    }
    /**
     * 校验用户组是否属于当前共享中心且启用
     */
    private void checkUserGroup4Ssc(long sscId, String groupNumber, BeforeImportDataEventArgs e) {
        if (groupNumber == null){
            return;
        }
        DynamicObject group = QueryServiceHelper.queryOne(
                "task_usergroup",
                "id,number,enable",
        new QFilter("number", "=", groupNumber).and(new QFilter("createorg", "=", sscId)).toArray()
        );
        if (group == null) {
            e.setCancel(true);
            e.addCancelMessage(0,-1, String.format(
                    ResManager.loadKDString("编码为%s的用户组不存在", "DisRuleFormPlugin_15","ssc-task-formplugin"), groupNumber
            ));
        } else if (!group.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0,-1, String.format(
                    ResManager.loadKDString("编码为%s的用户组已禁用", "DisRuleFormPlugin_16","ssc-task-formplugin"), groupNumber
            ));
        }
    }
}
