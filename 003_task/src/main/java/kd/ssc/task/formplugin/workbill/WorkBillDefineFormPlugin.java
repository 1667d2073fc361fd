/*
 * Backs the editor for a shared work bill definition, whose panels are the rows of entryentity and
 * whose fields are the rows of subentryentity under each panel. Dialogs for panel editing,
 * field-property choosing and Excel field import are opened with close callbacks, and
 * closedCallBack routes each result back into the model by its action id. propertyChanged
 * normalises bill and field numbers and keeps the currencyFieldId links that Amount fields hold to
 * Currency fields in step. Deleting a panel or field whose check-meta value is "1" serialises the
 * row into the page cache, and the save branch of beforeDoOperation puts those rows back into the
 * model. The page cache also carries the business-data flag, the edited panel row, the panel index
 * map used by import and the workflow-tab marker.
 */
package kd.ssc.task.formplugin.workbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.ssc.task.business.workbill.WorkBillCommonHelper;
import kd.ssc.task.business.workbill.builder.WorkBillTemplateTrans;
import kd.ssc.task.business.workbill.excel.WorkBillExcelFieldTypeEnum;
import kd.ssc.task.business.workbill.excel.WorkBillExcelInfo;
import kd.ssc.task.business.workbill.excel.WorkBillImportExcelHelper;
import kd.ssc.task.business.workbill.excel.WorkBillVisibleOrMustEnum;
import kd.ssc.task.business.workbill.fieldcfg.TextAreaFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TextFieldCfg;
import kd.ssc.workbill.field.AbstractFieldPropService;
import kd.ssc.workbill.field.FieldPropServiceFactory;
import kd.ssc.workbill.util.DataModelChangeUtil;

/**
 * 共享工单定义插件.
 */
public class WorkBillDefineFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener,
    BeforeF7SelectListener, TabSelectListener {

    /**
     * Page-cache marker written after the workflow model list is embedded in tabpageap1, so later
     * selections of that tab do not open the list a second time.
     */
    private static final String WF_TAB_LOADED = "wfTabLoaded";
    private static final String KEY_FIELDPROPERTY = "fieldproperty";
    private static final String KEY_SUBENTRY = "subentryentity";
    private static final String KEY_ENTRY = "entryentity";
    /**
     * Written to ptype for template panels; saveExistBizDataStatus only adds entry tables for
     * panels whose ptype is "1".
     */
    private static final String PRESET_PANEL_TYPE = "0";
    /**
     * Page-cache key holding, as a string, the panel row whose name link opened the panel editor;
     * the editPanelEntry callback parses it back to find the row to update.
     */
    private static final String EDIT_PANEL_INDEX_KEY = "editPanelKey";
    private static final String WORK_BILL_GROUP = "group";
    /**
     * Same string as the field-row deletion operation key that beforeDoOperation matches by
     * literal.
     */
    private static final String OP_SUBENTRYDELETE = "deleteentry2";
    /**
     * Page-cache key for a JSON object mapping each serialised removed field row to the pnumber of
     * the panel it came from.
     */
    private static final String CACHEKEY_SUBENTRY = "cacheremovesubentry";
    /**
     * Page-cache key for a JSON array of serialised removed panel rows.
     */
    private static final String DEL_PANEL_KEY = "delPanel";
    /**
     * Holds "true" or "false": whether any table of this bill held rows when last checked.
     */
    private static final String HAS_BIZ_DATA_KEY = "hasBizData";
    /**
     * Set to "false" after the first check-meta field deletion re-reads the business-data flag, so
     * later deletions use the cached flag without querying again.
     */
    private static final String FIRST_DEL_FIELD = "firstDelField";
    private static final String IS_PREVIEW = "isPreview";
    private static Log log = LogFactory.getLog(WorkBillDefineFormPlugin.class);

    /**
     * Operation key that collects existing panels and fields and opens the import dialog.
     */
    private static final String OP_IMPORT_FIELD = "importfield";

    private static final String KEY_IMPORT_DIALOG = "ssc_workbill_import";

    /**
     * Action id of the import dialog's close callback; closedCallBack compares it without regard
     * to case.
     */
    private static final String CALLBACK_KEY_IMPORT = "importField";

    /**
     * Page-cache key for a JSON map from panel number to row index, written by getExistField and
     * read by importField when the import dialog returns.
     */
    private static final String CACHE_PANEL_INDEX = "panelIndex";

    /**
     * Hooks the add icon, the panel name links, tab switching, the field-property button and the
     * group F7 to this plugin, so click, hyperLinkClick, tabSelected and beforeF7Select receive
     * those events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addicon");
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
        entryGrid.addHyperClickListener(this);
        Tab tabAp = (Tab)this.getView().getControl("tabap");
        tabAp.addTabSelectListener(this);
        TextEdit textEdit = (TextEdit)this.getView().getControl(KEY_FIELDPROPERTY);
        textEdit.addButtonClickListener(this);
        BasedataEdit bizBill = (BasedataEdit)this.getControl(WORK_BILL_GROUP);
        bizBill.addBeforeF7SelectListener(this);
        // Both lambdas take the group control from the event source and set ShowType.Modal on the
        // show parameter of that control's view, once before the detail view and once before a
        // quick add.
        bizBill.addBeforeF7ViewDetailListener(e1 -> {

            BasedataEdit group = (BasedataEdit)e1.getSource();
            FormShowParameter formShowParameter = group.getView().getFormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        });
        bizBill.addBeforeQuickAddNewListener(e2 -> {

            BasedataEdit group = (BasedataEdit)e2.getSource();
            FormShowParameter formShowParameter = group.getView().getFormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        });
    }

    /**
     * The add icon opens the panel editor modally with all current numbers and the developer
     * prefix, and its newPanelEntry callback appends a panel row. The field-property button reads
     * the type of the current field row and asks the matching service to open its chooser; a type
     * without a service opens nothing. The chooser's callback key is resolved again by
     * getServiceByCBKey in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if ("addicon".equals(key)) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("ssc_workbillpanel");
            OpenStyle openStyle = formParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formParameter.setOpenStyle(openStyle);
            setNumberSet(formParameter);
            formParameter.setCustomParam("developerLogo", WorkBillCommonHelper.getIsvPrefix());
            formParameter.setCloseCallBack(new CloseCallBack(this, "newPanelEntry"));
            getView().showForm(formParameter);
        } else if ("fieldproperty".equals(key)) {
            int index = getModel().getEntryCurrentRowIndex(KEY_SUBENTRY);
            DynamicObject rowData = getModel().getEntryRowEntity(KEY_SUBENTRY, index);
            String fieldType = rowData.getString("fieldtype");
            AbstractFieldPropService service = FieldPropServiceFactory.getService(fieldType);
            if (service != null) {
                service.showFieldPropChooseView(getView(), getModel(), getPluginName());
            }
        }
    }

    /**
     * tabpageap clears the mandatory mark on target_datas. tabpageap1 and tabpageap2 both need
     * metadata for the bill number, and without it they switch back to tabpageap with a tip.
     * tabpageap1 embeds the workflow model tree list once, and tabpageap2 makes target_datas
     * mandatory; both then check whether the structure changed since the last save.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        Tab tabAp = (Tab)this.getView().getControl("tabap");
        tabAp.getCurrentTab();
        if ("tabpageap".equals(tabKey)) {
            setISCFieldCon(false);
        } else if ("tabpageap1".equals(tabKey)) {
            // 动态表单集成工作流的审批流设计插件
            String number = (String)this.getModel().getValue("number");
            // 检查编码是否已经生成实体
            boolean bool = MetadataDao.checkNumber(number);
            if (!bool) {
                tabAp.activeTab("tabpageap");
                this.getView().showTipNotification(ResManager.loadKDString("共享工单未生成元数据，请先进行保存操作。",
                    "WorkBillDefineFormPlugin_5", "ssc-task-formplugin"));
                return;
            }
            // Without this marker each switch to the tab would show a further list in the same
            // container.
            if (!this.getPageCache().getAll().containsKey(WF_TAB_LOADED)) {
                IFormView view = tabAp.getView();
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setFormId("wf_modeltreelist");
                listParameter.setBillFormId("wf_model");
                OpenStyle openStyle = listParameter.getOpenStyle();
                openStyle.setShowType(ShowType.InContainer);
                openStyle.setTargetKey("tabpageap1");
                listParameter.setOpenStyle(openStyle);
                // Closing the embedded list fires the WFListView callback, which closes this whole
                // form.
                listParameter.setCloseCallBack(new CloseCallBack(this, "WFListView"));
                view.showForm(listParameter);
                this.getPageCache().put(WF_TAB_LOADED, "1");
            }
            this.checkWorkBillDefineChange();
        } else if ("tabpageap2".equals(tabKey)) {
            String number = (String)this.getModel().getValue("number");
            // 检查编码是否已经生成实体
            boolean bool = MetadataDao.checkNumber(number);
            if (!bool) {
                tabAp.activeTab("tabpageap");
                this.getView().showTipNotification(ResManager.loadKDString("共享工单未生成元数据，请先进行保存操作。",
                    "WorkBillDefineFormPlugin_5", "ssc-task-formplugin"));
                return;
            }
            this.setISCFieldCon(true);
            checkWorkBillDefineChange();
        }
    }

    /**
     * Null return data, meaning the dialog gave nothing back, leaves the model as it was for the
     * panel and import callbacks. Unrecognised action ids fall through to the field-property
     * services.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object retData = e.getReturnData();
        int index = 0;
        if ("newPanelEntry".equalsIgnoreCase(actionId)) {
            if (retData == null) {
                return;
            }
            index = getModel().createNewEntryRow(KEY_ENTRY);
            this.setPanelEntry(index, (DynamicObject)retData);
        } else if ("editPanelEntry".equalsIgnoreCase(actionId)) {
            if (retData == null) {
                return;
            }
            // hyperLinkClick stores this index before it opens the editor, so the row is the one
            // whose name link was clicked.
            index = Integer.parseInt(this.getPageCache().get(EDIT_PANEL_INDEX_KEY));
            this.setPanelEntry(index, (DynamicObject)retData);
        } else if ("WFListView".equalsIgnoreCase(actionId)) {
            this.getView().invokeOperation("close");
        } else if (CALLBACK_KEY_IMPORT.equalsIgnoreCase(actionId)) {
            if (retData == null) {
                return;
            }
            importField((Map<String, List<WorkBillExcelInfo>>)retData);
        } else {
            // Any other action id is treated as a field-property chooser key; a key no service
            // claims gives null and is ignored. The result goes to the current field row of the
            // current panel as both display text and JSON.
            AbstractFieldPropService service = FieldPropServiceFactory.getServiceByCBKey(e.getActionId());
            if (service != null) {
                int cuParentIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY);
                int cuSubIndex = getModel().getEntryCurrentRowIndex(KEY_SUBENTRY);
                if (retData != null) {
                    getModel().setValue(KEY_FIELDPROPERTY, service.getFieldProperty(retData), cuSubIndex,
                        cuParentIndex);
                    getModel().setValue("fieldpropertyjson_tag", service.getFieldPropertyJSON(retData),
                        cuSubIndex, cuParentIndex);
                }
            }
        }
    }

    /**
     * 导入字段
     */
    private void importField(Map<String, List<WorkBillExcelInfo>> retData) {

        // Each map key is a panel number. Panels found in the cached index map receive the fields
        // appended; any other panel number gets a new panel row built from its first field and
        // then receives the fields. Example: cache {"p1":0} and result {"p1":[a,b],"p2":[c]} add a
        // and b under row 0, then create a new panel row from c's panel data and add c beneath it.
        if (CollectionUtils.isEmpty(retData)) {
            return;
        }

        String jsonStr = this.getPageCache().get(CACHE_PANEL_INDEX);
        // The map comes from getExistField, so the import operation must have run in this page
        // before this callback.
        Map<String, Integer> panelIndexMap = JSONObject.parseObject(jsonStr, Map.class);

        for (Map.Entry<String, List<WorkBillExcelInfo>> entry : retData.entrySet()) {

            String panelNum = entry.getKey();
            List<WorkBillExcelInfo> workBillFieldInfos = entry.getValue();

            // The index is the panel's row position at the moment the dialog opened.
            Integer index = panelIndexMap.get(panelNum);

            if (index != null) {
                importSubEntryEntity(index, workBillFieldInfos);
            } else {
                int newIndex = getModel().createNewEntryRow(KEY_ENTRY);
                importPanelEntry(newIndex, workBillFieldInfos);
                importSubEntryEntity(newIndex, workBillFieldInfos);
            }
        }
    }

    /**
     * 导入字段
     */
    private void importSubEntryEntity(int parentRow, List<WorkBillExcelInfo> workBillFieldInfos) {
        // 设置选中行
        CardEntry panelList = (CardEntry)this.getControl(KEY_ENTRY);
        // Selecting the parent card row is what makes the createNewEntryRow call on the sub-entry
        // below add rows under parentRow.
        panelList.clearEntryState();
        panelList.selectRows(parentRow);

        IEntryOperate entryOperate = getModel();
        for (WorkBillExcelInfo field : workBillFieldInfos) {

            // 新增行
            int subRow = entryOperate.createNewEntryRow(KEY_SUBENTRY);

            // These setValue calls go through propertyChanged, so a field number can be normalised
            // or cleared there and a field type resets the property text and JSON.
            getModel().setValue("fieldnumber", field.getFieldNumber(), subRow, parentRow);
            getModel().setValue("fieldname", field.getFieldName(), subRow, parentRow);
            getModel().setValue("fieldtype", field.getFieldType(), subRow, parentRow);
            // Visibility and must-input become true only when the sheet text equals the YES name;
            // any other text, including empty, gives false.
            getModel().setValue("isvisible",
                WorkBillVisibleOrMustEnum.YES.getName().equals(field.getIsVisible()), subRow,
                parentRow);
            getModel().setValue("ismust",
                WorkBillVisibleOrMustEnum.YES.getName().equals(field.getIsMust()), subRow,
                parentRow);
            // Imported fields are never preset, so the field delete operation does not refuse them
            // on that ground.
            getModel().setValue("ispreset", Boolean.FALSE, subRow, parentRow);

            String fieldProperty = field.getFieldProperty();
            // Only combo fields with non-empty property text get caption and JSON from the sheet;
            // other types keep whatever the fieldtype change in propertyChanged wrote.
            boolean existComboFieldProp = WorkBillExcelFieldTypeEnum.COMBO.getNumber().equals(field.getFieldType())
                    && StringUtils.isNotEmpty(fieldProperty);

            if (existComboFieldProp) {// 下拉选项
                // 描述
                getModel().setValue("fieldproperty",
                    WorkBillImportExcelHelper.splitComboCaption(fieldProperty), subRow, parentRow);
                // json
                getModel().setValue("fieldpropertyjson_tag",
                    WorkBillImportExcelHelper.splitComboToJson(fieldProperty), subRow, parentRow);
            }
        }

    }

    /**
     * 导入字段面板
     */
    private void importPanelEntry(int index, List<WorkBillExcelInfo> fieldInfos) {

        // Panel name, type and number are taken from the first field of the list, so every field
        // in one list is expected to share them; an empty list makes get(0) throw.
        WorkBillExcelInfo workBillFieldInfo = fieldInfos.get(0);
        getModel().setValue("pname", workBillFieldInfo.getPanelName(), index);
        String panelType = workBillFieldInfo.getPanelType();
        getModel().setValue("ptype", panelType, index);
        getModel().setValue("pnumber", workBillFieldInfo.getPanelNumber(), index);
        // New imported panels are visible and not preset.
        getModel().setValue("pisvisible", Boolean.TRUE, index);
        getModel().setValue("pispreset", Boolean.FALSE, index);
    }

    /**
     * Only the first entry of the change set is read. Field numbers are normalised and checked for
     * repeats, the bill number likewise, Currency field number and name changes are carried into
     * the Amount fields that reference them, a field type change resets the property, and clearing
     * the property text also clears its JSON.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // 新值
        Object propValue = valueSet[0].getNewValue();
        // 旧值
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        if ("fieldnumber".equals(propName)) {
            String newNumber = (String)propValue;
            String oldNumber = (String)oldValue;
            Object fieldTypeObj = model.getValue("fieldtype", rowIndex, parentRowIndex);
            // An emptied number only matters for a Currency field: currencyChangeNumber is called
            // with the empty new number, which clears every Amount field that pointed at the old
            // number, and the grid is refreshed.
            if (newNumber.isEmpty()) {
                if (fieldTypeObj == null || fieldTypeObj.toString().isEmpty()) {
                    return;
                }
                // 金额字段是否被清空
                if ("Currency".equals(fieldTypeObj.toString())) {
                    if (currencyChangeNumber(newNumber, oldNumber)) {
                        updateSubEntryView();
                    }
                }
            } else {
                // The amended value differs when the number was normalised or found to repeat.
                // Writing it back raises propertyChanged again, and the return stops this pass
                // from acting on the unamended value. The second pass sees the typed value as its
                // old number, so Currency links are moved to the amended value in this pass.
                String amendedFieldNum = this.amendFieldNum(rowIndex, parentRowIndex, newNumber);
                if (!newNumber.equals(amendedFieldNum)) {
                    if (fieldTypeObj != null && "Currency".equals(fieldTypeObj.toString())
                        && currencyChangeNumber(amendedFieldNum, oldNumber)) {
                        updateSubEntryView();
                    }
                    model.setValue("fieldnumber", amendedFieldNum, rowIndex, parentRowIndex);
                    return;
                }
                // 金额字段变动
                if (fieldTypeObj != null && "Currency".equals(fieldTypeObj.toString())) {
                    currencyChangeNumber(newNumber, oldNumber);
                }
            }
        } else if ("number".equals(propName)) {
            // 检查集合中是否已经存在
            boolean repeat = checkModelAllNumberRepeat();
            if (repeat) {
                model.setValue("number", "");
                return;
            }
            String newNumber = (String)propValue;
            String amendedNumber = this.amendNumber(newNumber);
            // A blank number is never rewritten, so blanking it after a repeat keeps it blank
            // rather than turning it into the bare prefix.
            if (StringUtils.isNotBlank(newNumber) && !newNumber.equals(amendedNumber)) {
                model.setValue("number", amendedNumber);
            }
        } else if ("fieldname".equals(propName)) {
            // Names are multi-language collections; only the entry for the current language is
            // compared. Renaming a Currency field copies the new name into the display text of
            // each Amount field linked to its number.
            LocaleDynamicObjectCollection newNameObj = (LocaleDynamicObjectCollection)propValue;
            LocaleDynamicObjectCollection oldNameObj = (LocaleDynamicObjectCollection)oldValue;
            String newName = getLocalString(newNameObj);
            String oldName = getLocalString(oldNameObj);
            Object fieldTypeObj = model.getValue("fieldtype", rowIndex, parentRowIndex);
            Object fieldNumObj = model.getValue("fieldnumber", rowIndex, parentRowIndex);
            // 金额字段变动
            if (fieldTypeObj != null && fieldNumObj != null
                && "Currency".equals(fieldTypeObj.toString())) {
                if (currencyChangeName(newName, oldName, fieldNumObj.toString())) {
                    // 刷新金额字段视图
                    updateSubEntryView();
                }
            }
        } else if ("fieldtype".equals(propName)) {
            // 清空json
            model.setValue("fieldpropertyjson_tag", "", rowIndex, parentRowIndex);
            model.setValue(KEY_FIELDPROPERTY, "", rowIndex, parentRowIndex);
            // 如果原来是金额类型则更新原来的关联字段
            if (oldValue != null && "Currency".equals(oldValue.toString())) {
                String fieldNumber = (String)model.getValue("fieldnumber", rowIndex, parentRowIndex);
                if (currencyChangeNumber(null, fieldNumber)) {
                    updateSubEntryView();
                }
            }

            String fieldtype = String.valueOf(propValue);
            // 如果是文本类型则默认设置为最大长度
            if (fieldtype.startsWith("Text")) {
                Object o = fieldtype.equals("Text") ? new TextFieldCfg() : new TextAreaFieldCfg();
                model.setValue("fieldpropertyjson_tag", JSON.toJSONString(o), rowIndex, parentRowIndex);
                model.setValue(KEY_FIELDPROPERTY, String.format(
                    ResManager.loadKDString("长度：%s", "WorkBillDefineFormPlugin_12",
                        "ssc-task-formplugin", new Object[] {}),
                    ((TextFieldCfg)o).getMaxLength()), rowIndex, parentRowIndex);
            }
        } else if ("fieldproperty".equals(propName)) {
            // 如果为空，则也清空json
            if (propValue == null || propValue.toString().isEmpty()) {
                model.setValue("fieldpropertyjson_tag", "", rowIndex, parentRowIndex);
            }
        }
    }

    /**
     * A new bill starts from the template: each container becomes a preset panel with type "0" and
     * its fields become preset field rows. Values are written at the container's own "index"
     * rather than at the row createNewEntryRow returns, so template indexes are expected to follow
     * the order in which rows are created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, Object>> templateField = WorkBillTemplateTrans.getTemplateField();
        for (Map<String, Object> container : templateField) {
            // 增加行
            getModel().createNewEntryRow("entryentity");
            String pName = (String)container.get("name");
            String pNumber = (String)container.get("key");
            boolean hidden = (boolean)container.get("isHidden");
            String panelId = (String)container.get("id");
            int containerIndex = (int)container.get("index");
            getModel().setValue("pname", pName, containerIndex);
            getModel().setValue("ptype", PRESET_PANEL_TYPE, containerIndex);
            getModel().setValue("panelid", panelId, containerIndex);
            getModel().setValue("pnumber", pNumber, containerIndex);
            // The template stores a hidden flag, while the panel row stores visibility, hence the
            // negation.
            getModel().setValue("pisvisible", !hidden, containerIndex);
            getModel().setValue("pispreset", Boolean.TRUE, containerIndex);
            List<Map<String, Object>> fieldInfo = (List<Map<String, Object>>)container.get("fieldList");
            this.buildSubEntryEntity(containerIndex, fieldInfo);
        }
    }

    /**
     * Making parentRow the current panel row makes each createNewEntryRow on subentryentity add
     * the field under that panel. Since fieldtype is set before the JSON, the defaults its
     * propertyChanged writes are then overwritten by the template property, and a service for the
     * type turns that JSON into display text.
     */
    private void buildSubEntryEntity(int parentRow, List<Map<String, Object>> fieldInfo) {
        IEntryOperate entryOperate = getModel();
        entryOperate.setEntryCurrentRowIndex("entryentity", parentRow);
        for (Map<String, Object> field : fieldInfo) {
            // 新增行
            int subRow = entryOperate.createNewEntryRow("subentryentity");
            getModel().setValue("fieldapid", field.get("id"), subRow, parentRow);
            getModel().setValue("fieldnumber", field.get("key"), subRow, parentRow);
            getModel().setValue("fieldname", field.get("name"), subRow, parentRow);
            String fieldType = (String)field.get("type");
            getModel().setValue("fieldtype", fieldType, subRow, parentRow);
            boolean isVisible = !(Boolean)field.get("isHidden");
            getModel().setValue("isvisible", isVisible, subRow, parentRow);
            getModel().setValue("ismust", field.get("isMustInput"), subRow, parentRow);
            getModel().setValue("ispreset", Boolean.TRUE, subRow, parentRow);
            String propertyJsonStr = JSON.toJSONString(field.get("property"));
            getModel().setValue("fieldpropertyjson_tag", propertyJsonStr, subRow, parentRow);
            // 处理属性
            AbstractFieldPropService service = FieldPropServiceFactory.getService(fieldType);
            if (service != null) {
                String showProperty = service.convertJSONToFieldProperty(propertyJsonStr);
                getModel().setValue(KEY_FIELDPROPERTY, showProperty, subRow, parentRow);
            }
        }
    }

    /**
     * Only the pname link opens the panel editor, prefilled from the clicked row including its
     * check-meta value, with all current numbers and the developer prefix; the row index is cached
     * for the editPanelEntry callback.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String clickFieldName = hyperLinkClickEvent.getFieldName();
        if ("pname".equalsIgnoreCase(clickFieldName)) {
            int index = hyperLinkClickEvent.getRowIndex();
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("ssc_workbillpanel");
            OpenStyle openStyle = formParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formParameter.setOpenStyle(openStyle);
            Map<String, Object> params = new HashMap<>(8);
            params.put("panelType", getModel().getValue("ptype", index));
            params.put("name", getModel().getValue("pname", index));
            params.put("number", getModel().getValue("pnumber", index));
            params.put("isVisible", getModel().getValue("pisvisible", index));
            params.put("isPreset", getModel().getValue("pispreset", index));
            params.put("pCheckMeta", getModel().getValue("pcheckmeta", index));
            formParameter.setCustomParams(params);
            formParameter.setCustomParam("developerLogo", WorkBillCommonHelper.getIsvPrefix());
            setNumberSet(formParameter);
            // 将当前行索引记录
            getPageCache().put(EDIT_PANEL_INDEX_KEY, String.valueOf(index));
            formParameter.setCloseCallBack(new CloseCallBack(this, "editPanelEntry"));
            getView().showForm(formParameter);
        }
    }

    /**
     * Copies name, type, number and visibility (the inverse of the returned hidden flag) into the
     * row; panelid and the preset and check-meta values are left untouched.
     */
    private void setPanelEntry(int index, DynamicObject panelInfo) {
        getModel().setValue("pname", panelInfo.getString("name"), index);
        String panelType = panelInfo.getString("paneltype");
        getModel().setValue("ptype", panelType, index);
        getModel().setValue("pnumber", panelInfo.getString("number"), index);
        getModel().setValue("pisvisible", !panelInfo.getBoolean("hidden"), index);
    }

    /**
     * The dialog receives each existing panel number mapped to its type and name joined together,
     * plus the numbers of all non-preset fields, and returns through the importField callback.
     */
    private void showImportFieldForm(Map<String, String> panelNumAndTypeMap, List<String> fieldNumList) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(KEY_IMPORT_DIALOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("panelNumAndTypeMap", panelNumAndTypeMap);
        showParameter.setCustomParam("fieldNumList", fieldNumList);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_KEY_IMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // Field deletion: the parent is the first selected panel, or row 0 when none is selected,
        // and only the first selected field row is checked. Preset fields are refused. Fields
        // whose fcheckmeta is "1" are refused when business data exists; otherwise they are cached
        // for save. The Currency links are then cleaned.
        if ("deleteentry2".equalsIgnoreCase(key)) {
            EntryGrid entryGrid = (EntryGrid)getControl(KEY_ENTRY);
            int[] parentSelectRows = entryGrid.getSelectRows();
            int parentRow = parentSelectRows.length == 0 ? 0 : parentSelectRows[0];
            // 返回选中行index
            entryGrid = (EntryGrid)getControl(KEY_SUBENTRY);
            int selectRow = entryGrid.getSelectRows()[0];
            boolean isPreset = (boolean)getModel().getValue("ispreset", selectRow, parentRow);
            String isCheckMeta = (String)getModel().getValue("fcheckmeta", selectRow, parentRow);
            if (isPreset) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("预置字段不能删除", "WorkBillDefineFormPlugin_1",
                        "ssc-task-formplugin"));

                args.setCancel(true);
                return;
            }
            // The business-data flag is re-read only on the first such deletion and only when it
            // was "false". Example: afterBindData stored "false" and rows have since appeared; the
            // first deletion re-queries, gets "true" and is cancelled, and later deletions skip
            // the query because FIRST_DEL_FIELD is set.
            if (isCheckMeta.equals("1")) {
                // 缓存首条已存在的业务字段
                String firstDelFieldStr = this.getPageCache().get(FIRST_DEL_FIELD);
                String hasBizDataStr = this.getPageCache().get(HAS_BIZ_DATA_KEY);
                if (StringUtils.isEmpty(firstDelFieldStr) && "false".equals(hasBizDataStr)) {
                    saveExistBizDataStatus();
                    this.getPageCache().put(FIRST_DEL_FIELD, "false");
                    hasBizDataStr = this.getPageCache().get(HAS_BIZ_DATA_KEY);
                }
                if ("true".equals(hasBizDataStr)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("已存在业务数据，字段不允许被删除", "WorkBillDefineFormPlugin_2",
                            "ssc-task-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The row is marked "2" before it is serialised, so the copy put back at save
                // carries that mark.
                getModel().setValue("fcheckmeta", "2", selectRow, parentRow);
                DynamicObject removeDyo =
                    (DynamicObject)getModel().getEntryRowEntity(KEY_SUBENTRY, selectRow, parentRow);
                // The parent panel's pnumber is stored with the row so setRemovedDataToModel can
                // attach it to the same panel later.
                cacheDynamicObject(removeDyo, CACHEKEY_SUBENTRY, "pnumber");
            }
            checkCurrencyBeforeDelete(selectRow, parentRow);
        } else if ("save".equals(key)) {
            boolean isRepeat = checkNumberRepeat(args);
            if (isRepeat) {
                return;
            }

            boolean checkResult = checkClassifyIsLeaf(args);
            if (!checkResult) {
                return;
            }
            // 在保存的时候将需要删除的业务数据添加到Model中
            this.setRemovedDataToModel();
        } else if ("previewlayout".equals(key)) {
            // 检查元数据是否已经生成
            String number = (String)getModel().getValue("number");
            boolean existMetadata = MetadataDao.checkNumber(number);
            if (!existMetadata) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("元数据未生成，无法预览。", "WorkBillDefineFormPlugin_6",
                        "ssc-task-formplugin"));
            } else {
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(number);
                OpenStyle openStyle = formShowParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                formShowParameter.setHasRight(true);
                formShowParameter.setOpenStyle(openStyle);
                formShowParameter.setCaption(((OrmLocaleValue)getModel().getValue("name"))
                    .getLocaleValue());
                formShowParameter.setStatusValue(OperationStatus.VIEW.getValue());
                formShowParameter.setCustomParam(IS_PREVIEW, Boolean.TRUE);
                getView().showForm(formShowParameter);
            }
        } else if ("deleteentry1".equals(key)) {
            // The count is of field rows under the current panel, so a panel that still has fields
            // cannot be deleted.
            int subRow = getModel().getEntryRowCount(KEY_SUBENTRY);
            if (subRow > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("面板下存在字段，无法删除。", "WorkBillDefineFormPlugin_7",
                        "ssc-task-formplugin"));
                args.setCancel(true);
                return;
            }
            int row = ((CardEntry)getControl(KEY_ENTRY)).getSelectRows()[0];
            String pCheckMeta = (String)getModel().getValue("pcheckmeta", row);
            // 是否已经勾选了元数据检查，勾选了则将删除的实例缓存
            if ("1".equals(pCheckMeta)) {
                getModel().setValue("pcheckmeta", "2", row);
                DynamicObject dynamicObject = getModel().getEntryRowEntity(KEY_ENTRY, row);
                cacheDynamicObject(dynamicObject, DEL_PANEL_KEY, null);
            }
        } else if (OP_IMPORT_FIELD.equals(key)) {
            // getExistField fills this map and caches the panel index map that importField later
            // reads.
            Map<String, String> panelNumAndTypeMap = new HashMap<>();
            List<String> fieldNumList = getExistField(panelNumAndTypeMap);

            showImportFieldForm(panelNumAndTypeMap, fieldNumList);

        }
    }

    /****************************** F7过滤监听 *********************/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit)e.getSource();
        String fieldName = edit.getKey();
        // Only the group field is restricted, to leaf categories.
        if (StringUtils.equals(fieldName, "group")) {
            addLeafFilter(e);
        }
    }

    /**
     * 所属分类只能选择末级分类
     */
    private void addLeafFilter(BeforeF7SelectEvent e) {
        QFilter leafFilter = new QFilter("isleaf", "=", "1");
        List<QFilter> qFilters =
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(leafFilter);
    }

    /**
     * Gathers every panel number and every field number of the model into the numberSet custom
     * parameter of the panel editor.
     */
    private void setNumberSet(FormShowParameter formShowParameter) {
        IDataModel model = this.getModel();
        Set<String> numberSet = new HashSet<>(8);
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
        for (DynamicObject entry : entryEntity) {
            numberSet.add(entry.getString("pnumber"));
            DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection(KEY_SUBENTRY);
            for (DynamicObject subEntry : subEntryList) {
                numberSet.add(subEntry.getString("fieldnumber"));
            }

        }
        formShowParameter.getCustomParams().put("numberSet", numberSet);
    }

    /**
     * After data is bound, the first panel is selected, a tab named by the selectTab custom
     * parameter is opened, and the business-data flag is computed for later deletions.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置选中行
        CardEntry panelList = (CardEntry)this.getControl(KEY_ENTRY);
        panelList.clearEntryState();
        panelList.selectRows(0);
        this.activeTabIfNecessary();
        // 保存临时表中已存在的业务数据
        this.saveExistBizDataStatus();
    }

    /**
     * The base table is "t_" plus the bill number, plus "t_<pnumber>_e" for each panel with ptype
     * "1" and pcheckmeta "1"; e.g. bill "abc" with such a panel "p1" checks t_abc and t_p1_e on
     * the fi route. Each existing table is queried with "select 1", and any row makes the flag
     * "true"; the final put replaces the earlier one.
     */
    private void saveExistBizDataStatus() {
        String number = (String)this.getModel().getValue("number");
        boolean hasMetadata = MetadataDao.checkNumber(number);
        if (!hasMetadata) {
            this.getPageCache().put(HAS_BIZ_DATA_KEY, String.valueOf(Boolean.FALSE));
        }

        DBRoute dbRoute = DBRoute.of("fi");
        String algoKey = this.getClass() + ".existBillBizData";
        DynamicObjectCollection entryEntity =
            this.getModel().getDataEntity().getDynamicObjectCollection(KEY_ENTRY);
        Set<String> tables = new HashSet<>(entryEntity.size() + 1);
        tables.add("t_" + number); // 基础表
        for (DynamicObject entry : entryEntity) {
            String panelType = entry.getString("ptype");
            String pCheckMeta = entry.getString("pcheckmeta");
            // 是否已经勾选了元数据检查
            if ("1".equals(pCheckMeta) && "1".equals(panelType)) {
                String panelNumber = entry.getString("pnumber");
                String tableName = "t_" + panelNumber + "_e";
                tables.add(tableName);
            }
        }
        String querySql = "select 1 from %s";
        boolean hasBizData = false;
        for (String table : tables) {
            boolean isExist = DB.exitsTable(dbRoute, table);
            if (isExist) {
                // try-with-resources closes the data set after each table's check.
                try (DataSet ds = DB.queryDataSet(algoKey, dbRoute, String.format(querySql, table))) {
                    if (!ds.isEmpty()) {
                        hasBizData = true;
                    }
                }

            }
        }
        this.getPageCache().put(HAS_BIZ_DATA_KEY, String.valueOf(hasBizData));
    }

    /**
     * 更改编码后，保存时检查编码或对应表名是否重复
     */
    private boolean checkNumberRepeat(BeforeDoOperationEventArgs args) {
        BillShowParameter bsp = (BillShowParameter)getView().getFormShowParameter();
        BillOperationStatus billStatus = bsp.getBillStatus();
        if (billStatus != BillOperationStatus.ADDNEW) {
            return false;
        }
        String number = (String)getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        boolean numberRepeat = MetadataDao.checkNumber(number);
        String tableName = "t_" + number;
        boolean tableRepeat = DB.exitsTable(DBRoute.of("ssc"), tableName);
        if (numberRepeat || tableRepeat) {
            this.getView().showTipNotification(
                ResManager.loadKDString("编码或对应表名重复", "WorkBillDefineFormPlugin_3",
                    "ssc-task-formplugin"));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 所属分类的类型 只能为末级
     */
    private boolean checkClassifyIsLeaf(BeforeDoOperationEventArgs args) {
        DynamicObject group = (DynamicObject)getModel().getValue(WORK_BILL_GROUP);
        if (group == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("所属分类不能为空或所属分类已被删除",
                    "WorkBillDefineFormPlugin_10", "ssc-task-formplugin"));
            args.setCancel(true);
            return false;
        }
        Long id = group.getLong("id");
        QFilter leafFilter = new QFilter("isleaf", "=", "1");
        QFilter idFilter = new QFilter("id", "=", id);
        boolean exists = QueryServiceHelper.exists("ssc_billmangerclassify", new QFilter[] {idFilter, leafFilter});
        if (!exists) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只有末级分类可以添加共享工单", "WorkBillDefineFormPlugin_8",
                    "ssc-task-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 字段编码的校验
     */
    private String amendFieldNum(int cuIndex, int parentIndex, String orFieldNumber) {
        this.getModel();
        String amendedNumber = this.amendNumber(orFieldNumber);
        // 检查模型中是否已存在当前修改的编码
        boolean repeat = this.checkModelAllNumberRepeat();
        amendedNumber = repeat ? "" : amendedNumber;

        return amendedNumber;
    }

    /**
     * 检查所有面板和字段的编码是否已存在
     */
    private boolean checkModelAllNumberRepeat() {
        IDataModel model = this.getModel();

        String number = this.amendNumber(String.valueOf(model.getValue("number")));
        // 获取entryentity
        DynamicObjectCollection panelEntitys = model.getEntryEntity(KEY_ENTRY);

        List<String> numberList = panelEntitys.stream().map(panelObject -> {
            return panelObject.getDynamicObjectCollection(KEY_SUBENTRY).stream()
                .map(dynamicObject -> {
                    return dynamicObject.getString("fieldnumber");
                }).filter(StringUtils::isNotBlank).map(this::amendNumber)
                .collect(Collectors.toList());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        numberList.add(number);
        Set<String> numberSet = new HashSet<>(numberList);
        boolean repeat = numberSet.size() < numberList.size();
        if (repeat) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("编码已存在,请重新输入。", "WorkBillDefineFormPlugin_4",
                    "ssc-task-formplugin"));
        }
        return repeat;
    }

    /**
     * 金额字段名称修改
     */
    private boolean currencyChangeName(String newName, String oldName, String valueName) {
        if (oldName == null || oldName.isEmpty()) {
            return false;
        }

        boolean needUpdate = false;
        IDataModel model = this.getModel();
        // 获取entryentity
        DynamicObjectCollection entryEntityList = model.getEntryEntity(KEY_ENTRY);
        for (DynamicObject en : entryEntityList) {
            DynamicObjectCollection subEntryList = en.getDynamicObjectCollection(KEY_SUBENTRY);
            for (DynamicObject subEn : subEntryList) {
                if (!"Amount".equals(subEn.getString("fieldtype"))) {
                    continue;
                }
                String oldJson = subEn.getString("fieldpropertyjson_tag");
                JSONObject jsonObject = JSONObject.parseObject(oldJson);
                // 金额字段所关联的币别字段
                if (jsonObject != null && valueName.equals(jsonObject.getString("currencyFieldId"))) {
                    getModel().beginInit();
                    subEn.set(KEY_FIELDPROPERTY, newName);
                    getModel().endInit();
                    needUpdate = true;
                }
            }
        }
        return needUpdate;
    }

    /**
     * 金额字段编码修改
     */
    private boolean currencyChangeNumber(String newNum, String oldNum) {
        if (oldNum == null || oldNum.isEmpty()) {
            return false;
        }

        boolean needUpdateView = false;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntityList = model.getEntryEntity(KEY_ENTRY);
        for (DynamicObject en : entryEntityList) {
            DynamicObjectCollection subEntryList = en.getDynamicObjectCollection(KEY_SUBENTRY);
            for (DynamicObject subEn : subEntryList) {
                if (!"Amount".equals(subEn.getString("fieldtype"))) {
                    continue;
                }

                String oldJson = subEn.getString("fieldpropertyjson_tag");
                JSONObject jsonObject = JSONObject.parseObject(oldJson);

                if (jsonObject == null || !oldNum.equals(jsonObject.getString("currencyFieldId"))) {
                    continue;
                }
                // 普通字段添加 此时newNum有值
                if (newNum != null && !newNum.isEmpty()) {
                    jsonObject.put("currencyFieldId", newNum);
                    getModel().beginInit();
                    subEn.set("fieldpropertyjson_tag", jsonObject.toJSONString());
                    getModel().endInit();
                }
                // 字段删除 此时newNum为空
                else {
                    getModel().beginInit();
                    subEn.set("fieldpropertyjson_tag", "");
                    subEn.set(KEY_FIELDPROPERTY, "");
                    getModel().endInit();
                    needUpdateView = true;
                }
            }
        }
        return needUpdateView;
    }

    /**
     * 删除字段前如果是金额类型的则判断其他字段是否存在引用
     */
    private void checkCurrencyBeforeDelete(int delIndex, int parentIndex) {
        Object fieldTypeObj = getModel().getValue("fieldtype", delIndex, parentIndex);
        if (fieldTypeObj == null || !"Currency".equals(fieldTypeObj.toString())) {
            return;
        }

        Object fieldNumber = getModel().getValue("fieldnumber", delIndex, parentIndex);
        if (fieldNumber == null || fieldNumber.toString().isEmpty()) {
            return;
        }
        // 删除金额字段的时候需要移除掉其他字段引用到这个金额的地方
        if (currencyChangeNumber(null, fieldNumber.toString())) {
            updateSubEntryView();
        }
    }

    /**
     * 获取多语言值
     */
    private String getLocalString(LocaleDynamicObjectCollection lDyoColl) {
        final String localeId = Lang.get().toString();
        List<DynamicObject> localeData =
            lDyoColl.stream().filter(item -> item.get("localeid").equals(localeId))
                .collect(Collectors.toList());
        if (localeData.size() > 0) {
            return localeData.get(0).getString("fieldname");
        }
        return null;
    }

    /**
     * 刷新字段分录视图，并保持面板选中行
     */
    private void updateSubEntryView() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY);
        getView().updateView("subentryentity");
        CardEntry panelList = (CardEntry)this.getControl(KEY_ENTRY);
        panelList.selectRows(entryCurrentRowIndex);
    }

    /**
     * 设置与页面 target_datas 字段是否必填
     */
    private void setISCFieldCon(boolean mustInput) {
        IFormView formView = this.getView();
        FieldEdit targetOBJ = (FieldEdit)formView.getControl("target_datas");
        targetOBJ.setMustInput(mustInput);
    }

    /**
     * The form can be opened straight onto a tab by passing its key as the selectTab custom
     * parameter.
     */
    private void activeTabIfNecessary() {
        Object selectTab = this.getView().getFormShowParameter().getCustomParam("selectTab");
        if (selectTab != null) {
            Tab tabAp = (Tab)this.getView().getControl("tabap");
            tabAp.activeTab(selectTab.toString());
        }
    }

    /**
     * 将需要移除的动态对象放入缓存中，到最后save时再处理
     */
    private void cacheDynamicObject(DynamicObject cacheDyo, String cacheKey, String parentNoKey) {
        if (cacheDyo == null || cacheKey == null || cacheKey.isEmpty()) {
            return;
        }

        DynamicObjectType dynamicObjectType = cacheDyo.getDynamicObjectType();
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dynamicObjectType);
        b.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(b);
        jsr.setIsLocaleValueFull(true);

        String newCacheItem = jsr.serializeToString(cacheDyo, null);

        IPageCache pageCache = getPageCache();
        String oldCache = pageCache.get(cacheKey);
        String newCache = null;
        // 字段：序列化对象到所属面板编码的映射；面板：序列化数组
        if (parentNoKey != null) {
            DynamicObject parent = (DynamicObject)cacheDyo.getParent();
            if (parent == null) {
                return;
            }
            String parentNo = parent.getString(parentNoKey);
            HashMap<String, String> map;
            if (oldCache == null) {
                map = new HashMap<>(1);
            } else {
                map = JSON.parseObject(oldCache, HashMap.class);
            }

            // The serialised row is the key, so an identical serialisation replaces the earlier
            // entry rather than adding one.
            map.put(newCacheItem, parentNo);
            newCache = JSON.toJSONString(map);
        } else {
            if (oldCache == null) {
                newCache = JSON.toJSONString(new String[] {newCacheItem});
            } else {
                String[] r = JSON.parseObject(oldCache, String[].class);
                List<String> strings = new ArrayList<>(Arrays.asList(r));
                strings.add(newCacheItem);
                newCache = JSON.toJSONString(strings.toArray(new String[0]));
            }
        }

        pageCache.put(cacheKey, newCache);
    }

    /**
     * 真正删除已绑定的面板或业务字段
     */
    private void setRemovedDataToModel() {
        IPageCache pageCache = getPageCache();
        IDataModel model = getModel();

        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
        String panelCache = pageCache.get(DEL_PANEL_KEY);
        if (panelCache != null) {
            Object[] deserialize = DynamicObjectSerializeUtil.deserialize(panelCache, entryEntity.getDynamicObjectType());
            for (Object item : deserialize) {
                DynamicObject dyo = (DynamicObject)item;
                dyo.getInt("seq");
                entryEntity.add(dyo);
            }
        }
        String fieldCache = pageCache.get(CACHEKEY_SUBENTRY);
        if (fieldCache != null) {
            DynamicObjectType dynamicObjectType = model.getEntryEntity(KEY_SUBENTRY).getDynamicObjectType();
            HashMap<DynamicObject, String> removedFields = deserializeMap(fieldCache, dynamicObjectType);
            for (Map.Entry<DynamicObject, String> field : removedFields.entrySet()) {
                String panelNo = field.getValue();
                DynamicObject fieldDyo = field.getKey();
                for (DynamicObject entry : entryEntity) {
                    if (entry.getString("pnumber").equals(panelNo)) {
                        entry.getDynamicObjectCollection(KEY_SUBENTRY).add(fieldDyo);
                        break;
                    }
                }
            }
            // 将需要删除的实体添加到data中再保存
            getModel().getDataEntity(true).set(KEY_ENTRY, entryEntity);
        }
        getPageCache().remove(DEL_PANEL_KEY);
        getPageCache().remove(CACHEKEY_SUBENTRY);
    }

    /**
     * The field grid is redrawn once a save has run.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            getView().updateView("subentryentity");
        }
    }

    /**
     * 反序列化一个组合对象
     */
    private static HashMap<DynamicObject, String> deserializeMap(String str, DynamicObjectType dt) {
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
        b.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(b);
        jsr.setIsLocaleValueFull(true);

        HashMap<String, String> map = JSON.parseObject(str, HashMap.class);
        HashMap<DynamicObject, String> result = new HashMap<>();
        for (Map.Entry<String, String> item : map.entrySet()) {
            String mapKey = item.getValue();
            String dyoJson = item.getKey();
            DynamicObject o = (DynamicObject)jsr.deserializeFromString(dyoJson, null);
            result.put(o, mapKey);
        }
        return result;
    }

    /**
     * 检查工单结构是否有被改变
     */
    private void checkWorkBillDefineChange() {
        IDataModel model = getModel();
        boolean dataChanged = model.getDataChanged();
        if (dataChanged) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DataModelChangeUtil.setBizChanged(dataEntity, false, "target_datas", "source_datas",
                "source_number", "source_name");
            model.updateCache();
            if (DataModelChangeUtil.isBizChanged(dataEntity)) {
                this.getView()
                    .showMessage(
                        ResManager.loadKDString(
                            "检测到工单结构有更改，请及时保存！\r\n否则后续操作将无法获取最新结构。",
                            "WorkBillDefineFormPlugin_9", "ssc-task-formplugin"),
                        model.getChangeDesc(), MessageTypes.Default);
            }
        }
    }

    /**
     * Strips all spaces, lowercases with the English locale and adds the developer prefix when
     * missing. Example: "My Field" becomes the prefix followed by "myfield"; a value already
     * starting with the prefix keeps it once.
     */
    private String amendNumber(String original) {
        String result = original.replace(" ", "").toLowerCase(Locale.ENGLISH);
        String isvPrefix = WorkBillCommonHelper.getIsvPrefix();
        if (!result.startsWith(isvPrefix)) {
            result = isvPrefix + result;
        }
        return result;
    }

    /**
     * 获取现有的字段，用于导入去重
     */
    private List<String> getExistField(Map<String, String> panelNumAndTypeMap) {

        IEntryOperate entryOperate = getModel();
        DynamicObjectCollection panelDyns = entryOperate.getEntryEntity(KEY_ENTRY);

        Map<String, Integer> panelIndexMap = new HashMap<>(8);

        List<String> existFieldNumList = new ArrayList<>();

        for (int i = 0; i < panelDyns.size(); i++) {

            DynamicObject panelInfo = (DynamicObject)panelDyns.get(i);

            String panelType = panelInfo.getString("ptype");
            String panelNumber = panelInfo.getString("pnumber");
            String panelName = panelInfo.getString("pname");

            panelIndexMap.put(panelNumber, i);
            panelNumAndTypeMap.put(panelNumber, panelType + panelName);

            DynamicObjectCollection fieldDyns = panelInfo.getDynamicObjectCollection(KEY_SUBENTRY);
            for (DynamicObject fieldInfo : fieldDyns) {
                String fieldnumber = fieldInfo.getString("fieldnumber");
                boolean ispreset = fieldInfo.getBoolean("ispreset");
                if (ispreset == false) {
                    existFieldNumList.add(fieldnumber);
                }
            }
        }

        this.getPageCache().put(CACHE_PANEL_INDEX, JSONObject.toJSONString(panelIndexMap));

        return existFieldNumList;
    }

}
