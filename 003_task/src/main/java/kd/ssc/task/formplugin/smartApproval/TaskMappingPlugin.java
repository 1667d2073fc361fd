/*
 * Keeps a list of bill types with their field mappings for smart approval and stores each mapping
 * as a task_mapping_basefield record keyed by the row's flagid. The main grid holds one row per
 * bill type, and the sub entry always shows 31 template rows that receive the stored mappings of
 * the selected row. The page cache keeps the previously selected main row under a key built from
 * the current user id. Row clicks, added rows and the confirm callback use it to offer saving that
 * row before the next row's mappings are loaded. Operation hooks save, delete, add and refresh
 * rows, and the mappedfield button opens task_proptree, whose close callback fills in the chosen
 * field.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.enums.BillFieldMappedTypeEnum;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;

/**
 * 表单插件--配置智能审批关联字段
 */
public class TaskMappingPlugin extends AbstractFormPlugin implements RowClickEventListener, ClickListener, ItemClickListener,
        SelectRowsEventListener, BeforeF7SelectListener {

    /**
     * Registers this plugin for three events: the billtype F7 filter, row clicks on the main grid,
     * and the mappedfield button, whose clicks reach click().
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit billtype = getControl("billtype");
        billtype.addBeforeF7SelectListener(this);
        AbstractGrid entryentity = getControl("entryentity");
        entryentity.addRowClickListener(this);
        TextEdit souce = this.getControl("mappedfield");
        souce.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Templates are built before loading so that findSubEntryRow in initDate has the 31 rows
        // to match stored mappings against.
        subEntryClearDate();
        initDate();
    }

    /**
     * 数据填充
     */
    private void initDate() {
        // No filter is passed, so every stored mapping record is loaded, ordered by updatetime.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("task_mapping_basefield",
                "id,flagid,billtype,entryentity.billfieldsource,entryentity.mappedtype,entryentity.mappedfield,entryentity.mappedfieldnumber,entryentity.billfieldsourcenumber",
                null, "updatetime");
        // With no records the grid stays empty and the sub entry keeps only its templates.
        if (dynamicObjects.length == 0) {
            return;
        }

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Each record becomes a main row that carries only its bill type and flagid; its mappings
        // are fetched again by flagid when the row is selected.
        for (DynamicObject item : dynamicObjects) {
            DynamicObject addNew = entryentity.addNew();
            addNew.set("billtype", item.getDynamicObject("billtype"));
            addNew.set("flagid", item.get("flagid"));
        }
        this.getView().updateView("entryentity");
        AbstractGrid entry = this.getControl("entryentity");
        // Row 0 is selected and remembered as "0", so the next row click treats it as the previous
        // row and offers to save it.
        entry.selectRows(0);

        this.getView().getPageCache().put("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId(), String.valueOf(0));

        // Only the first record's mappings are written, because the first record is the row that
        // was just selected.
        DynamicObjectCollection sourceCol = dynamicObjects[0].getDynamicObjectCollection("entryentity");
        for (int i = 0; i < sourceCol.size(); i++) {
            DynamicObject source = sourceCol.get(i);
            // A negative index means no template row has this source, so the stored mapping is
            // skipped.
            int row = findSubEntryRow(source);
            if (row < 0) {
                continue;
            }
            this.getModel().setValue("billfieldsource", source.get("billfieldsource"), row);
            this.getModel().setValue("mappedtype", source.get("mappedtype"), row);
            this.getModel().setValue("mappedfield", source.get("mappedfield"), row);
            this.getModel().setValue("mappedfieldnumber", source.get("mappedfieldnumber"), row);
        }
    }


    /**
     * 弹框保存
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        // Only clicks on the main grid are handled here.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "entryentity")) {
            // rowStr is the previously selected row. When it exists, the click first asks whether
            // to save that row, and confirmCallBack then switches to the new row.
            String rowStr = this.getView().getPageCache().get("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId());
            if (rowStr != null) {
                DynamicObject billType = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(Integer.parseInt(rowStr));
                billType = billType.getDynamicObject("billtype");

                // If the previous row still has no bill type, clicking the same row does nothing.
                // Clicking another row shows a warning and selects the previous row again, so the
                // user cannot leave an incomplete row.
                if (billType == null) {
                    int index = getModel().getEntryCurrentRowIndex("entryentity");
                    if (index == Integer.parseInt(rowStr)) {
                        return;
                    }
                    getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2",
                            "ssc-task-formplugin", new Object[0]));
                    AbstractGrid entry = this.getControl("entryentity");
                    entry.selectRows(Integer.parseInt(rowStr));
                    return;
                }
                // The confirm shows the bill type name, and either answer reaches confirmCallBack
                // under the id saveOperator.
                ConfirmCallBackListener saveOperator = new ConfirmCallBackListener("saveOperator", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("单据类型：%s 确认需要保存吗？", "TaskMappingPlugin_1",
                                                                               "ssc-task-formplugin", new Object[0]), billType.getString("name")),
                                           MessageBoxOptions.OKCancel, saveOperator);
                return;
            }

            // This is reached only when no row is remembered, for example right after
            // donothing_refresh removed the cache entry. The clicked row is then remembered and
            // loaded directly.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getView().getPageCache().put("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId(), String.valueOf(currentRowIndex));

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A row without a bill type has no stored mapping, so it gets fresh templates.
            if (entryEntity.get(currentRowIndex).get("billtype") == null) {
                subEntryClearDate();
            } else {
                refreshMappedData(currentRowIndex);
            }

        }

    }


    /**
     * 弹框保存
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (StringUtils.equals(e.getCallBackId(), "saveOperator")) {
            // Only Yes saves. The save uses the remembered previous row, so it must run before the
            // cache is overwritten below; otherwise the newly clicked row would be saved instead.
            if (StringUtils.equals(e.getResult().toString(), "Yes")) {
                String rowStr = this.getView().getPageCache().get("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId());
                saveBillMapped(Integer.parseInt(rowStr));
            }
            // On either answer the clicked row becomes the remembered row and its mappings are
            // loaded. After Cancel, the previous row's unsaved sub entry edits are replaced.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getView().getPageCache().put("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId(), String.valueOf(currentRowIndex));

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity.get(currentRowIndex).get("billtype") == null) {
                subEntryClearDate();
            } else {
                refreshMappedData(currentRowIndex);
            }
        }
    }

    /**
     * 新增行时锁定之前各行的单据类型，并提示保存上一选中行
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entryentity")) {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // Every row except the newly added last one gets its billtype locked. For example,
            // with 3 rows, rows 0 and 1 are disabled and row 2 stays editable.
            for (int i = 0; i < rowCount - 1 && rowCount > 0; i++) {
                this.getView().setEnable(Boolean.FALSE, i, "billtype");
            }
            // If a row is remembered and has a bill type, the user is asked to save it. Its
            // confirm answer goes through confirmCallBack like a row click.
            if (this.getView().getPageCache().get("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId()) != null) {
                String rowStr = this.getView().getPageCache().get("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId());
                DynamicObject billType = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(Integer.parseInt(rowStr));
                billType = billType.getDynamicObject("billtype");

                if (billType == null) {
                    return;
                }
                ConfirmCallBackListener saveOperator = new ConfirmCallBackListener("saveOperator", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("单据类型：%s 确认需要保存吗？", "TaskMappingPlugin_1",
                                "ssc-task-formplugin", new Object[0]), billType.getString("name")),
                        MessageBoxOptions.OKCancel, saveOperator);

            } else {
                // Nothing was remembered yet, so row 0 is recorded as the current row.
                this.getView().getPageCache().put("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId(), String.valueOf(0));
            }
        }
    }

    /**
     * 单据类型变更时重置子分录，并解锁之前各行的单据类型
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any change of a bill type discards the sub entry contents and rebuilds the 31 templates.
        if (StringUtils.equals(e.getProperty().getName(), "billtype")) {
            subEntryClearDate();
            // When a bill type was set rather than cleared, billtype is enabled again on every row
            // but the last.
            if (e.getChangeSet()[0].getNewValue() != null) {
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < rowCount - 1 && rowCount > 0; i++) {
                    this.getView().setEnable(Boolean.TRUE, i, "billtype");
                }
            }
        }
    }

    /**
     * 弹出子分录的数据提取
     *
     * @param selectedrow
     */
    private void refreshMappedData(int selectedrow) {
        // flagid links a main row to its stored record. A row without one has nothing to load and
        // gets templates.
        Object flagId = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(selectedrow)).get("flagid");
        if (flagId == null) {
            subEntryClearDate();
            return;
        }
        // A null result means this row's mappings were never saved, for example a newly added row,
        // so templates are shown.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_mapping_basefield",
                "id, billtype, entryentity.billfieldsource, entryentity.mappedtype, entryentity.mappedfield,entryentity.mappedfieldnumber,entryentity.billfieldsourcenumber",
                new QFilter[]{new QFilter("flagid", "=", flagId)});
        if (dynamicObject == null) {
            subEntryClearDate();
            return;
        }
        DynamicObjectCollection sourceCol = dynamicObject.getDynamicObjectCollection("entryentity");
        // The templates are rebuilt before writing, so values left from the previously shown row
        // do not remain.
        subEntryClearDate();
        // Loaded mapping rows are written to the template row with the matching source, so the
        // result does not depend on the order in which the rows were saved.
        for (int i = 0; i < sourceCol.size(); i++) {
            DynamicObject source = sourceCol.get(i);
            int row = findSubEntryRow(source);
            if (row < 0) {
                continue;
            }
            this.getModel().setValue("billfieldsource", source.get("billfieldsource"), row);
            this.getModel().setValue("mappedtype", source.get("mappedtype"), row);
            this.getModel().setValue("mappedfield", source.get("mappedfield"), row);
            this.getModel().setValue("mappedfieldnumber", source.get("mappedfieldnumber"), row);
        }
    }

    /**
     * Returns the index of the first template row whose billfieldsourcenumber equals the stored
     * one. When the stored number is blank, it compares the billfieldsource text instead, and it
     * returns -1 when no row matches.
     */
    private int findSubEntryRow(DynamicObject source) {
        String number = source.getString("billfieldsourcenumber");
        DynamicObjectCollection rows = getModel().getEntryEntity("subentryentity");
        for (int j = 0; j < rows.size(); j++) {
            boolean match = StringUtils.isNotBlank(number)
                    ? StringUtils.equals(number, rows.get(j).getString("billfieldsourcenumber"))
                    : StringUtils.equals(source.getString("billfieldsource"), rows.get(j).getString("billfieldsource"));
            if (match) {
                return j;
            }
        }
        return -1;
    }


    /**
     * 继承页面子分录清空数据并重置
     */
    private void subEntryClearDate() {
        // The subentry is always rebuilt from empty to exactly 31 template rows, so callers can
        // write loaded mappings into the template row of their source.
        getModel().deleteEntryData("subentryentity");
        // Rows 0 to 2 take their enum entries by index string "0" to "2". Each row gets the
        // entry's display text, its field name as billfieldsourcenumber (used by findSubEntryRow)
        // and the entry's own mapped type.
        getModel().batchCreateNewEntryRow("subentryentity", 3);
        for (int i = 0; i < 3; i++) {
            this.getModel().setValue("billfieldsource", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getBridge().loadKDString(), i);
            this.getModel().setValue("billfieldsourcenumber", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getFieldName(), i);
            this.getModel().setValue("mappedtype", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getMappedType().getValue(), i);
        }
        // This must run after the three rows above exist, because it writes by fixed indexes 3 to
        // 30.
        subEntryNotMappedInit();
    }

    /**
     * 子分录中未映射来源数据的创建
     */
    private void subEntryNotMappedInit() {
        // This is called only right after subEntryClearDate has left three rows, so the 28 new
        // rows take indexes 3 through 30. Every one of them starts as UnMapped.
        getModel().batchCreateNewEntryRow("subentryentity", 28);
        for (int i = 3; i <= 30; i++) {
            this.getModel().setValue("billfieldsource", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getBridge().loadKDString(), i);
            this.getModel().setValue("billfieldsourcenumber", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getFieldName(), i);
            this.getModel().setValue("mappedtype", BillFieldMappedTypeEnum.UnMapped.getValue(), i);
        }
    }


    /**
     * 打开查询界面
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only the mappedfield button is handled.
        if (StringUtils.equals("mappedfield", key)) {
            // selectedrow is the sub entry row being edited. Its billfieldsource is passed to the
            // picker as fieldconfiguration.
            int selectedrow = getModel().getEntryCurrentRowIndex("subentryentity");
            int row = getModel().getEntryCurrentRowIndex("entryentity");
            // A negative index means no main row is selected.
            if (row < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增一个“单据类型”", "TaskMappingPlugin_4",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }

            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            if (entrys.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增一个“单据类型”", "TaskMappingPlugin_4",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The picker needs the bill type's number and name, so a row without a bill type is
            // rejected.
            DynamicObject billType = (DynamicObject) entrys.get(row);
            billType = billType.getDynamicObject("billtype");
            if (billType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“单据类型”", "TaskMappingPlugin_3",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }

            // Opens task_proptree modally for the bill type. On close, the callback id
            // mappedfieldnametree routes the result to closedCallBack.
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "task_proptree");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            showParameter.setCustomParam("entityKey", billType.get("number"));
            showParameter.setCustomParam("entityName", billType.getString("name"));
            showParameter.setCustomParam("includeEntity", "includeEntity");
            showParameter.setCustomParam("fieldconfiguration", ((DynamicObject) getModel().getEntryEntity("subentryentity").get(selectedrow)).get("billfieldsource"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "mappedfieldnametree");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        }
    }


    /**
     * 查询界面返回
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals(evt.getActionId(), "mappedfieldnametree")) {
            // Null return data means the picker was closed without a choice, so the row is left
            // unchanged.
            if (evt.getReturnData() == null) {
                return;
            }
            Map<String, String> returnData = (Map) evt.getReturnData();
            // The alias is written as the display value and the key as mappedfieldnumber, on the
            // sub entry row that is current when the picker closes. mappedtype is not changed
            // here, and saveBillMapped keeps only rows whose mappedtype is Mapped.
            int currentRow = getModel().getEntryCurrentRowIndex("subentryentity");
            getModel().setValue("mappedfield", returnData.get("alias"), currentRow);
            getModel().setValue("mappedfieldnumber", returnData.get("key"), currentRow);
        }

    }


    /**
     * 查询单据类型过滤弹出
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("billtype".equals(key)) {
            // 过滤掉，已经选择的业务对象
            DynamicObjectCollection objectCollection = getModel().getEntryEntity("entryentity");
            // Bill types already chosen in any row, including the current row, are excluded, so
            // each bill type can appear in only one row. Rows without a bill type are skipped.
            QFilter idFilter = null;
            if (!CollectionUtils.isEmpty(objectCollection)) {
                Set<Object> ids = new HashSet<>(16);
                objectCollection.stream().filter(s -> s.get("billtype") != null)
                        .forEach(s -> ids.add(s.get("billtype.id")));
                idFilter = new QFilter("id", "not in", ids);
            }
            QFilter typeFilter = new QFilter("modeltype", "=", "BillFormModel");
            // Only bill form models are listed. With an empty grid only this type filter applies.
            showParameter.getListFilterParameter().setFilter(idFilter == null ? typeFilter : typeFilter.and(idFilter));
            showParameter.setCaption(ResManager.loadKDString("业务对象列表", "TaskRuleEditPlugin_4", "ssc-task-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 按钮和保存的操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String key = ((Donothing) source).getOperateKey();
            // donothing_save stores the mappings of the currently selected main row.
            if ("donothing_save".equals(key)) {
                int selectedrow = getModel().getEntryCurrentRowIndex("entryentity");
                saveBillMapped(selectedrow);
            }
        }

        if (source instanceof DeleteEntry) {
            String key = ((DeleteEntry) source).getOperateKey();
            // The stored record is deleted while the selected index still points at the row being
            // removed. The success message is shown even when the row had no flagid and nothing
            // was deleted.
            if ("deleteentry".equals(key)) {
                int selectedrow = getModel().getEntryCurrentRowIndex("entryentity");
                deleteBillMapped(selectedrow);
                getView().showSuccessNotification(ResManager.loadKDString("“单据类型”删除成功。", "TaskMappingPlugin_6",
                        "ssc-task-formplugin", new Object[0]));
            }
        }

        if (source instanceof NewEntry) {
            String key = ((NewEntry) source).getOperateKey();
            if ("newentry".equals(key)) {
                // With no rows, the first row is always allowed.
                if (getModel().getEntryRowCount("entryentity") == 0) {
                    return;
                }
                int selectedrow = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject billType = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(selectedrow);
                // A new row is refused while the selected row has no bill type.
                if (billType.get("billtype") == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2",
                            "ssc-task-formplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * 按钮和保存的操作
     *
     * @param e
     */

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("newentry".equals(e.getOperateKey())) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // Each new row gets a fresh global long id as flagid, which becomes the key of its
            // stored record.
            this.getModel().setValue("flagid", DB.genGlobalLongId(), currentRowIndex);
            if (this.getView().getPageCache().get("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId()) != null) {
                String rowStr = this.getView().getPageCache().get("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId());
                DynamicObject billType = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(Integer.parseInt(rowStr));
                billType = billType.getDynamicObject("billtype");

                // If the remembered row still lacks a bill type and it is not the only row, it is
                // selected again and the user is warned.
                if (billType == null && this.getModel().getEntryRowCount("entryentity") != 1) {
                    AbstractGrid entry = this.getControl("entryentity");
                    entry.selectRows(Integer.parseInt(rowStr));
                    getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2",
                            "ssc-task-formplugin", new Object[0]));
                }

            }
        } else if ("deleteentry".equals(e.getOperateKey())) {
            // After a delete, the grid is redrawn and the row that is now current is loaded and
            // remembered. If no rows remain, only templates are shown.
            this.getView().updateView("entryentity");
            int selectedrow = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (selectedrow >= 0) {
                AbstractGrid entry = this.getControl("entryentity");
                entry.selectRows(selectedrow);
                refreshMappedData(selectedrow);
                this.getView().getPageCache().put("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId(), String.valueOf(selectedrow));
            } else {
                subEntryClearDate();
            }
        } else if ("donothing_refresh".equals(e.getOperateKey())) {
            // Refresh clears the grid and forgets the remembered row before initDate, which stores
            // "0" again if any records exist.
            this.getModel().deleteEntryData("entryentity");
            this.getView().getPageCache().remove("TaskMappingPlugin_CurrentRowIndex_" + RequestContext.get().getCurrUserId());
            subEntryClearDate();
            initDate();
        }
    }

    /**
     * 删除关联的映射信息
     *
     * @param row
     */
    private void deleteBillMapped(int row) {
        // Deletes the stored record by the row's flagid. A row without a flagid has nothing
        // stored, so nothing is deleted.
        Object flagId = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(row)).get("flagid");
        if (flagId != null) {
            DeleteServiceHelper.delete("task_mapping_basefield", new QFilter[]{new QFilter("flagid", "=", flagId)});
        }
    }

    /**
     * 保存主分录中一条记录的信息
     *
     * @param selectedrow
     */
    private void saveBillMapped(int selectedrow) {
        DynamicObjectCollection billTypeEntry = this.getModel().getEntryEntity("entryentity");
        // An empty grid or a row without a bill type is rejected before anything is loaded or
        // written.
        if (billTypeEntry.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        DynamicObject billType = (DynamicObject) billTypeEntry.get(selectedrow);
        billType = billType.getDynamicObject("billtype");
        if (billType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        Object flagId = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(selectedrow)).get("flagid");
        DynamicObjectCollection subentryentity = this.getModel().getEntryEntity("subentryentity");
        // Loads the existing record for this flagid. If none exists, a new one is created and gets
        // its createtime only at creation.
        DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("task_mapping_basefield",
                "id,billtype,flagid,createrid,createtime,updatetime,entryentity.billfieldsource,entryentity.mappedfield,entryentity.mappedfieldnumber,entryentity.mappedtype,entryentity.billfieldsourcenumber",
                new QFilter[]{new QFilter("flagid", "=", flagId)});
        if (queryOne == null) {
            queryOne = BusinessDataServiceHelper.newDynamicObject("task_mapping_basefield");
            queryOne.set("createtime", new Date());
        }

        // Bill type, flagid, creator and update time are overwritten on every save.
        queryOne.set("billtype", billType);
        queryOne.set("flagid", flagId);
        queryOne.set("createrid", RequestContext.get().getCurrUserId());
        queryOne.set("updatetime", new Date());
        DynamicObjectCollection entryentity = queryOne.getDynamicObjectCollection("entryentity");
        // The stored mapping rows are cleared and rebuilt from the sub entry rows whose mappedtype
        // is Mapped. For example, if 2 of the 31 rows are Mapped, the record ends with exactly 2
        // entries.
        entryentity.clear();
        for (DynamicObject dyo : subentryentity) {
            if (BillFieldMappedTypeEnum.Mapped.getValue().equals(dyo.getString("mappedtype"))) {
                DynamicObject addNew = entryentity.addNew();
                addNew.set("billfieldsource", dyo.get("billfieldsource"));
                addNew.set("mappedfield", dyo.get("mappedfield"));
                addNew.set("mappedfieldnumber", dyo.get("mappedfieldnumber"));
                addNew.set("mappedtype", dyo.get("mappedtype"));
                addNew.set("billfieldsourcenumber", dyo.get("billfieldsourcenumber"));
            }
        }
        // One record is saved, and the message names the bill type.
        SaveServiceHelper.save(new DynamicObject[]{queryOne});
        getView().showSuccessNotification(String.format(ResManager.loadKDString("单据类型：%s 映射配置保存成功。", "TaskMappingPlugin_0",
                "ssc-task-formplugin", new Object[0]), billType.getString("name")));
    }

}
