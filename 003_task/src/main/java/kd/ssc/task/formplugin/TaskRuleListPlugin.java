/*
 * Customizes the task-bill list. It tracks the ssccenter chosen in the filter panel, guards the
 * effective and uneffective operations, and deletes bills with their linked records after
 * confirmation. It also redirects number hyperlinks while a task is in progress, opens a sync log
 * list, and reshapes exported rows. The page cache is the shared state. The center id cached by
 * the filter callbacks is later read when the log opens. One flag makes the filter defaults run
 * once per page, and another lets uneffective pass on its second invocation. Deletion and
 * uneffective both work in two steps: a dialog first, then confirmCallBack, which acts on the rows
 * selected at that moment.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;
import kd.ssc.task.partask.util.ParTaskFlowVerifyUtil;

/**
 * Implements ItemClickListener so that itemClick can handle the delete item itself, with its own
 * confirmation dialog and record removal.
 */
public class TaskRuleListPlugin extends TaskAbstractListPlugin implements ItemClickListener {

    private static final String ITEM_KEY_LOG = "viewsynlog";

    /**
     * Page-cache key for the ssccenter id taken from the filter panel; viewSynLog reads it when
     * the log list opens.
     */
    private static final String CACHE_KEY_SSC = "sscid";
    /**
     * Page-cache flag saying the filter defaults have already been applied on this page.
     */
    private static final String CACHE_KEY_OVER_CLICK = "overclick";

    private static final String CALLBACK_DELETE = "delete";

    /**
     * Callback id of the Yes/No dialog raised before uneffective runs.
     */
    private static final String CALLBACK_UNEFFECTIVE = "callback_uneffective";
    /**
     * Page-cache flag set to "true" once the user confirms; beforeDoOperation consumes it on the
     * re-invoked run.
     */
    private static final String CACHE_CONFIRM_UNEFFECTIVE = "confirmUnEffective";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 并非每次点击列表页面都需要重新进行过滤项的初始化
        if (!isOverClick()) {
            getPageCache().put(CACHE_KEY_OVER_CLICK, "true");
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                if (filterColumn instanceof CommonFilterColumn) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String filterColumnField = commonFilterColumn.getFieldName();
                    if ("ssccenter.id".equals(filterColumnField)) {
                        // Prefer the column's first default value, and fall back to the first
                        // combo option when there is none. For example, options [A, B] with no
                        // default caches A. With neither, nothing is cached.
                        List<Object> list = commonFilterColumn.getDefaultValues();
                        if (list.size() > 0) {
                            String sscId = (String) list.get(0);
                            getPageCache().put(CACHE_KEY_SSC, sscId);
                        } else {
                            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                            if (comboItems.size() > 0) {
                                ComboItem comboItem = comboItems.get(0);
                                String sscId = comboItem.getValue();
                                getPageCache().put(CACHE_KEY_SSC, sscId);
                            }
                        }
                    } else if ("effective".equals(filterColumnField)) {
                        // The effective column defaults to "1", the same value that
                        // getSameBizBillFilters matches on.
                        commonFilterColumn.setDefaultValue("1");
                    }
                }
            }
        }
    }

    /**
     * 过滤搜索回调
     *
     * @param args args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // FieldName and Value each map to lists, and only their first entries are read. The cache
        // therefore follows the latest search on ssccenter.id, and searches on other columns leave
        // it untouched.
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            if ("ssccenter.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                getPageCache().put(CACHE_KEY_SSC, String.valueOf(currentCommonFilter.get("Value").get(0)));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // effective is allowed on at most one selected row. Two or more rows show a tip and cancel
        // the operation, while zero rows go on to the operation.
        if("effective".equals(opKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if(selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002", "TaskRuleListPlugin_6", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }else if("uneffective".contains(opKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // The exists query asks whether any selected bill has effective = 2; only then is a
            // confirmation needed.
            QFilter existFilter = new QFilter("id", "in", primaryKeyValues);
            existFilter.and(new QFilter("effective", "=", "2"));
            // 当业务任务存在，使用共享中心失效时弹出确认框
            if(QueryServiceHelper.exists("task_taskbill",existFilter.toArray())){
                // Two-pass confirmation. The first pass shows a Yes/No dialog and cancels.
                // confirmCallBack then sets the flag and invokes uneffective again. On that second
                // pass the flag is removed, so a later run asks again.
                String isConfirm = getPageCache().get(CACHE_CONFIRM_UNEFFECTIVE);
                if ("true".equals(isConfirm)) {
                    // 已确认，清除确认标记后继续执行“失效”操作
                    getPageCache().remove(CACHE_CONFIRM_UNEFFECTIVE);
                }else {
                    String confirmMsg = ResManager.loadKDString("\u8bf7\u786e\u8ba4\u6240\u6709\u4f7f\u7528\u5171\u4eab\u4e2d\u5fc3\u521b\u5efa\u4efb\u52a1\u7684\u5728\u9014\u6d41\u7a0b\u5747\u5df2\u7ed3\u675f\uff0c\u5982\u4ecd\u6709\u5728\u9014\u6d41\u7a0b\u8fd0\u884c\uff0c\u53d6\u6d88\u5728\u9014\u4f7f\u7528\u6807\u8bb0\u540e\uff0c\u53ef\u80fd\u9020\u6210\u521b\u5efa\u4efb\u52a1\u5931\u8d25\u6216\u91cd\u590d\uff0c\u786e\u8ba4\u5931\u6548\u9009\u62e9\u7684\u4e1a\u52a1\u5355\u636e\u5417\uff1f", "TaskRuleEditPlugin_21", "ssc-task-formplugin", new Object[0]);
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_UNEFFECTIVE, this));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Looks for another effective bill in the same ssccenter bound to the same source bill,
     * excluding bizBillId. Returns the first match's bindbill name, number and name, in that
     * order, or an empty list when there is none.
     */
    private List<String> getSameBizBill(Long bizBillId, Long sscId, String sourceBillId) {
        List<QFilter> qFilters = getSameBizBillFilters(bizBillId, sscId, sourceBillId);

        DynamicObject[] sameBizBills = BusinessDataServiceHelper.load("task_taskbill", "name,number,bindbill", qFilters.toArray(new QFilter[0]));
        if (sameBizBills.length == 0) {
            return new ArrayList<>(0);
        }
        // Concatenating with "" turns a null name into the text "null" instead of a null entry.
        String sourceBillName = sameBizBills[0].getString("bindbill.name") + "";
        String bizBillNumber = sameBizBills[0].getString("number");
        String bizBillName = sameBizBills[0].getString("name") + "";

        List<String> tips = new ArrayList<>(3);
        tips.add(sourceBillName);
        tips.add(bizBillNumber);
        tips.add(bizBillName);
        return tips;
    }

    private List<QFilter> getSameBizBillFilters(Long bizBillId, Long sscId, String sourceBillId) {
        // The four conditions together select a different id, the same bindbill, the same
        // ssccenter and effective "1".
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", "!=", bizBillId));
        qFilters.add(new QFilter("bindbill", "=", sourceBillId));
        qFilters.add(new QFilter("ssccenter", "=", sscId));
        qFilters.add(new QFilter("effective", "=", "1"));
        return qFilters;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (CALLBACK_DELETE.equals(key)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // An empty selection only shows a message. Otherwise an OK/Cancel dialog is raised
            // with the delete callback id, and nothing is deleted until confirmCallBack runs.
            if (selectedRows.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u6570\u636e\u884c\u3002", "TaskRuleListPlugin_0", "ssc-task-formplugin", new Object[0]));
            } else {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_DELETE, this);
                this.getView().showConfirm(ResManager.loadKDString("\u5220\u9664\u5f53\u524d\u8bb0\u5f55\u540e\uff0c\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u8ba4\u8981\u5220\u9664\u5f53\u524d\u8bb0\u5f55\u5417\uff1f", "TaskRuleListPlugin_1", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 单据编码点击进入详情
        if (StringUtils.equals(fieldName, "number")) {
            // 点击单据编码时，判断是否来自质检方案，如是则不进行拦截
            ListSelectedRow selectedRow = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            Long selectId = (Long) selectedRow.getPrimaryKeyValue();
            // Only the bill's ssccenter is fetched; it is needed for the in-progress check below.
            DynamicObject qryResult =  QueryServiceHelper.queryOne("task_taskbill", "ssccenter", new QFilter[]{new QFilter("id", "=", selectId)});
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            boolean fromQualityCheck = "task_qualitycheckscheme".equals(parentFormId) || "task_smartcheckscheme".equals(parentFormId);
            // A missing bill (null qryResult) or no task in progress also leaves the default link
            // handling alone.
            if(!fromQualityCheck && (qryResult != null && ParTaskFlowVerifyUtil.isPartaskOnProcessing(qryResult.getLong("ssccenter"),selectId))){
                // The default navigation is cancelled and the bill itself opens in edit mode in a
                // new main tab. The custom param isExistParTaskOnProcessing=true tells the opened
                // form why.
                args.setCancel(true);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("task_taskbill");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPkId(selectId);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getCustomParams().put("isExistParTaskOnProcessing", "true");
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callbackKey = e.getCallBackId();
        if (CALLBACK_DELETE.equals(callbackKey)) {
            // Rows are read again at callback time, so a selection changed while the dialog was
            // open is what gets deleted.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // 点击是
            if(e.getResult()== MessageBoxResult.Yes){
                // Each selected id is deleted through getBillEntryData, one at a time, and the
                // list control is refreshed only after the loop.
                for (int i = 0; i < selectedRows.size(); i++) {
                    Long id =  (Long)selectedRows.get(i).getPrimaryKeyValue();
                    //删除数据
                    this.getBillEntryData(id);
                }
                this.getView().updateView("billlistap");
            }
        } else if (CALLBACK_UNEFFECTIVE.equals(callbackKey)) {
            if(e.getResult()== MessageBoxResult.Yes){
                // 点击是，再次调用“失效”操作
                this.getPageCache().put(CACHE_CONFIRM_UNEFFECTIVE, "true");
                this.getView().invokeOperation("uneffective");
            }
        }


    }

    /**
     * 根据id删除单据及其分录关联数据
     *
     * @param id
     */
    private void getBillEntryData(Long id) {
        // Deletes rather than returns data. For each entry row it removes the subject of the
        // linked child rule, then the rule itself. Then it removes the bill, and then the opinion
        // and coefficient records keyed by the bill id.
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", id);
        //查询主表分录childpkid字段
        DynamicObjectCollection col = orm.query(
                "task_taskbill","id,entryentity.id,entryentity.childpkid", filter.toArray()
        );
        for (int i = 0; i < col.size(); i++) {
            DynamicObjectCollection entry = (DynamicObjectCollection) col.get(i).get("entryentity");
            for (int j = 0; j < entry.size(); j++) {
                Long taskRuleid = Long.valueOf(((DynamicObject) entry.get(j)).get("childpkid") + "");
                //查询规则表的任务主题id
                QFilter filtersubject = new QFilter("id", "=", taskRuleid);
                DynamicObjectCollection subject = orm.query(
                        "task_taskbill_child", "id,tasksubjectid", filtersubject.toArray()
                );
                // If the child rule row is missing, no subject is deleted, but deleteTaskRule
                // below still runs with the same id.
                if (subject.size() > 0) {
                    Long subjectID = Long.valueOf(((DynamicObject) subject.get(0)).get("tasksubjectid") + "");
                    // 删除任务主题
                    deleteSubject(subjectID);
                }
                // 删除任务规则
                deleteTaskRule(Long.valueOf(((DynamicObject) entry.get(j)).get("childpkid") + ""));
            }
        }
        // 删除任务单据
        orm.delete("task_taskbill", id);
        // 删除处理意见知识库和任务定量主表
        deleteOpinionAndCoefficient(id);
    }

    private void deleteSubject(Long id) {
        ORM orm = ORM.create();
        orm.delete(
                "task_tasksubject",id
        );
    }

    private void deleteTaskRule(Long id) {
        ORM orm = ORM.create();
        orm.delete(
                "task_taskbill_child",id
        );
    }

    /**
     * The bill id is matched against basetype. Each queryOne yields one record, so at most one
     * opinion and one coefficient record are deleted per call.
     */
    private void deleteOpinionAndCoefficient(Long billtypeid) {
        ORM orm = ORM.create();

        QFilter billTypeFilter = new QFilter("basetype", "=",billtypeid); // 单据类型
        // 查询处理意见知识库数据
        DynamicObject opinionInfo = orm.queryOne("task_dealopinionsopen", "id", new QFilter[]{billTypeFilter});
        // 查询任务定量主表数据
        DynamicObject coefficientInfo = orm.queryOne("task_taskquantcoefficient", "id", new QFilter[]{billTypeFilter});

        // 存在时删除
        if (opinionInfo != null) {
            orm.delete(
                    "task_dealopinionsopen", opinionInfo.getLong("id")
            );
        }
        if (coefficientInfo != null) {
            orm.delete(
                    "task_taskquantcoefficient", coefficientInfo.getLong("id")
            );
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 查看同步日志
        String itemKey = args.getOperateKey();
        // After the viewsynlog operation, opens the log list for the center cached by the filter
        // callbacks.
        if (ITEM_KEY_LOG.equals(itemKey)) {
            this.viewSynLog(getPageCache().get(CACHE_KEY_SSC));
        }
    }

    /**
     * Opens task_synorglog in the generic bos_list form, in a new main tab targeted at tabap. The
     * center id is passed as custom param sscid and is null if nothing was cached.
     */
    private void viewSynLog(String ssc) {
        ListShowParameter parameter = new ListShowParameter();
        // 业务对象
        parameter.setBillFormId("task_synorglog");
        parameter.setFormId("bos_list");
        // 以新的标签页打开
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");

        parameter.setCustomParam("sscid", ssc);
        // 显示列表
        this.getView().showForm(parameter);
    }

    private boolean isOverClick() {
        return "true".equals(this.getPageCache().get(CACHE_KEY_OVER_CLICK));
    }

    /**
     * Replaces the exported rows with task_taskbill4impt objects, so the export has the import
     * layout. Head fields, field-entry rows and the linked child-rule fields are all moved into
     * that structure.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        BillList billList = (BillList)((ListView)e.getSource()).getControl("billlistap");
        boolean hasSelected = billList.getSelectedRows().getPrimaryKeyValues().length > 0;
        // 获取导出的筛选条件
        QFilter[] qFilters;
        // A selection takes precedence. Only the selected ids are exported, and toArray turns the
        // single filter into the array form that load expects.
        if(hasSelected) {
            qFilters = new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())};
            qFilters = qFilters[0].toArray();
        } else {
            // With no selection, the list's current filter is reused, so the export matches what
            // the list shows.
            qFilters = billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]);
        }

        DynamicObject[] taskBills = BusinessDataServiceHelper.load("task_taskbill",
                "id,number,name,ssccenter,"
                + "relationtype,sscbillorgpar,bindbill,externalerp,isembed,isneedimage,description,"
                + "createtaskmodel,"
                + "entryentity.childpkid,"
                + "entryentityfield.fieldconfiguration,entryentityfield.sourcefieldname",
                qFilters);
        // When nothing matches, the event is left untouched and the default export data stay.
        if(taskBills.length == 0) {
            return;
        }

        // Child ids from all bills are collected into a set so that each child rule is loaded
        // once.
        HashSet<Long> childIds = new HashSet<>();
        for (DynamicObject taskBill : taskBills) {
            DynamicObjectCollection children = taskBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject child : children) {
                childIds.add(child.getLong("childpkid"));
            }
        }

        DynamicObject[] childBills = BusinessDataServiceHelper.load("task_taskbill_child",
                "tasktype,taskoriginal,datainsightschema,articheckpointconfig,issame,pretasks",
                new QFilter("id", "in", childIds).toArray());
        // Maps each child id to its child bill for lookup per entry row below.
        Map<Long, DynamicObject> id2ChildBill = Arrays.stream(childBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // Filled in load order, one import object per loaded bill.
        DynamicObject[] queryValues = new DynamicObject[taskBills.length];
        int index = 0;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("task_taskbill4impt");
        for (DynamicObject taskBill : taskBills) {
            DynamicObject taskBill4Import = new DynamicObject(type);
            // 完全引用原对象的属性值，不复制
            taskBill4Import.set("number", taskBill.get("number"));
            taskBill4Import.set("name", taskBill.get("name"));
            taskBill4Import.set("ssccenter", taskBill.get("ssccenter"));
            taskBill4Import.set("relationtype", taskBill.get("relationtype"));
            taskBill4Import.set("sscbillorgpar", taskBill.get("sscbillorgpar"));
            taskBill4Import.set("bindbill", taskBill.get("bindbill"));
            taskBill4Import.set("externalerp", taskBill.get("externalerp"));
            taskBill4Import.set("isembed", taskBill.get("isembed"));
            taskBill4Import.set("isneedimage", taskBill.get("isneedimage"));
            taskBill4Import.set("description", taskBill.get("description"));
            taskBill4Import.set("createtaskmodel", taskBill.get("createtaskmodel"));

            // Field entries are rebuilt with addNew, one new row per source row, carrying
            // fieldconfiguration and sourcefieldname.
            DynamicObjectCollection fieldEntity4Import = taskBill4Import.getDynamicObjectCollection("entryentityfield");
            DynamicObjectCollection fieldEntity = taskBill.getDynamicObjectCollection("entryentityfield");
            for (DynamicObject entry : fieldEntity) {
                DynamicObject curEntry = fieldEntity4Import.addNew();
                curEntry.set("fieldconfiguration", entry.get("fieldconfiguration"));
                curEntry.set("sourcefieldname", entry.get("sourcefieldname"));
            }

            DynamicObjectCollection childEntity4Import = taskBill4Import.getDynamicObjectCollection("childbillentryentity");
            DynamicObjectCollection childEntity = taskBill.getDynamicObjectCollection("entryentity");
            // Each entryentity row becomes a childbillentryentity row filled from the child bill
            // that its childpkid points to.
            for (DynamicObject child : childEntity) {
                DynamicObject childBill = id2ChildBill.get(child.getLong("childpkid"));
                DynamicObject curEntry = childEntity4Import.addNew();
                curEntry.set("tasktype", childBill.get("tasktype"));
                curEntry.set("taskoriginal", childBill.get("taskoriginal"));
                curEntry.set("datainsightschema", childBill.get("datainsightschema"));
                curEntry.set("articheckpointconfig", childBill.get("articheckpointconfig"));
                curEntry.set("issame", childBill.get("issame"));
                curEntry.set("pretasks", childBill.get("pretasks"));
            }

            queryValues[index++] = taskBill4Import;
        }

        // The built objects replace the queried rows, and custom ordering is switched on for them.
        e.setQueryValues(queryValues);
        e.setCustomOrder(true); // 使用自定义排序
    }
}
