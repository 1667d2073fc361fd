package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

/**
 * <p>描述:
 * <p>我的任务列表
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    /**
     * 定义过滤、列集合
     */
    private List<FilterColumn> listFilter = new ArrayList<>();
    /**
     * These filter lists are handed to SwitchBillListEntryEntity on every form switch, which may
     * add to them.
     */
    private List<FilterColumn> fastFilter = new ArrayList<>();
    private List<FilterColumn> schemeFilter = new ArrayList<>(16);
    private List<IListColumn> listColumns = new ArrayList<>();
    /**
     * 不拦截列表超链接点击的页面
     */
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList(new String[]{"task_doqualitymanagement",
            "task_administrate",
            "task_administratemain"}));

    private void hideButtonPoolTypeSwitchForCheck() {
        List<String> btns = Arrays.asList("mytask_viewphotocheck", "mytask_viewflowchart",
                "mytask_qingviewlist", "refresh", "close", "mytask_pause");
        List<String> hideBtns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart", "mytask_more");

        getView().setVisible(Boolean.FALSE, hideBtns.toArray(new String[8]));
        getView().setVisible(Boolean.TRUE, btns.toArray(new String[5]));

        // This runs after the general show call, so for completed tasks these two buttons end up
        // hidden.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCache().get("pooltype"))) {
            getView().setVisible(Boolean.FALSE, "mytask_qingviewlist", "mytask_pause");
        }
        // The to-be-tracked state also hides pause, whatever the pool type.
        if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"))) {
            getView().setVisible(Boolean.FALSE, "mytask_pause");
        }
        // 隐藏凭证按钮
        hideVoucherBtn();
    }

    private void hideButtonPoolTypeSwich() {
        List<String> btnsComplete = Arrays.asList("mytask_viewphotocheck", "mytask_viewflowchart", "mytask_more");
        List<String> btns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more");

        getView().setVisible(Boolean.TRUE, new String[]{"refresh", "close"});
        // mytask_viewflowchart and mytask_more are in both lists. Because they are hidden first
        // and then shown, they stay visible for completed tasks.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCache().get("pooltype"))) {
            getView().setVisible(Boolean.FALSE, btns.toArray(new String[8]));
            getView().setVisible(Boolean.TRUE, btnsComplete.toArray(new String[3]));
        } else {
            // Outside the completed pool, the photo-check button is always hidden.
            getView().setVisible(Boolean.FALSE, "mytask_viewphotocheck");
            getView().setVisible(Boolean.TRUE, btns.toArray(new String[8]));
        }
    }

    /**
     * 切换billlistap的数据展现样式
     */
    private void swichGridBillFormID(String localBillFormId, String pooltype) {
        // 单据页面FormId切换

        BillList billList = this.getControl("billlistap");

        // The entity id is cleared here. setMetaData then sets it from the new form's list
        // metadata, so it stays empty if that metadata is missing.
        billList.setBillFormId(localBillFormId);
        // 清空视图对应的EntityId
        billList.setEntityId("");
        // 加载该单据的列表元数据

        setMetaData(localBillFormId);

        //指定显示的分录字段

        Map<String, List<String>> entryFields = new HashMap<>(1);
        // Only these four fields of billinfoentry are shown as entry columns.
        entryFields.put("billinfoentry", Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        //对listfilter进行补充
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        //将单据id，分录字段，过滤字段信息封装到实体
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        // listColumns must already hold the columns built by setMetaData for the new form. The
        // shared filter lists are handed over so the switch can add to them.
        switchEntryEntity.setFilterColumns(fastFilter, listFilter, schemeFilter);
        switchEntryEntity.setListColumns(listColumns);
        //对单据列表视图进行扩展
        switchEntryEntity.switchAction(billList);

        // Columns are rebuilt last, after the entry switch has changed the list.
        rebuildColumn(pooltype);
    }

    private void setMetaData(String billFormId) {
        BillList billList = this.getControl("billlistap");

        //获取要显示的视图对应的list列表信息
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        // Without list metadata, page size and items are left as they were. Columns are still
        // rebuilt from the current items.
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            //通过反序列化得到该列表的视图描述信息
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);
            // 设置分页格式
            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());
            // The user's saved page size under "my-task" overrides the page size from the
            // metadata.
            ListUserConfig userConfig = ListUserConfig.retrieve("my-task");
            if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }
        }
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs =
                ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        //处理列表字段并加入到列集合
        listColumns = beforeCreateListColumnsArgs.getListColumns();
    }

    /**
     * 构建单据类型id与绑定单据编码的映射
     */
    private Map<Long, String> buildTypeMap() {
        // A null filter loads every task_taskbill row. Only id and the bound bill number are
        // fetched.
        DynamicObject[] billTypeDyObjs =
                BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);
        Map<Long, String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            // Bill types with no bound bill are left out of the map.
            if (StringUtils.isEmpty(billTypeNum))
                continue;
            billTypeMap.put(billTypeID, billTypeNum);
        }
        return billTypeMap;
    }


    /**
     * 审批实现方法
     *
     * @param key   审批操作标识
     * @param pkIds 任务id集合
     */
    public void getTaskAndAppreval(String key, List<Long> pkIds, String opinion, String innermsg,
                                   List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {
        // The empty-selection tip goes to this plugin's view, while later tips go to the passed
        // formView.
        if (pkIds == null || pkIds.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
        } else {

            // 多个任务批量进行处理
            for (int m = 0; m < pkIds.size(); m++) {
                Long id = pkIds.get(m);
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
                String billid;
                // 记录任务类型
                String tasktypeid;
                // 任务的调配人Id
                String personid;
                // 任务状态
                String state;
                String bizdataString;
                Object bizdata_tag;
                // Each row for the task, times each configured operation row, triggers its own
                // approve call. So a bill type with two operation rows is approved twice per task
                // row.
                for (int i = 0; i < col.size(); i++) {
                    billid = ((DynamicObject) col.get(i)).get("billid").toString();
                    long billtypeid = (long) ((DynamicObject) col.get(i)).get("billtype");
                    tasktypeid = ((DynamicObject) col.get(i)).getString("tasktypeid");
                    personid = ((DynamicObject) col.get(i)).getString("personid");
                    state = ((DynamicObject) col.get(i)).getString("state");

                    bizdata_tag = ((DynamicObject) col.get(i)).get("bizdata_tag");
                    String bizdata = null;
                    // A non-empty bizdata_tag snapshot is used instead of reading the bill from
                    // the database. An empty string counts as no snapshot.
                    if (bizdata_tag != null) {
                        bizdataString = bizdata_tag.toString();
                        if (!StringUtils.isEmpty(bizdataString)) {
                            bizdata = bizdataString;
                        }
                    }
                    // One map per task row is shared by all operation rows. Every key except the
                    // optional withdrawalids and decisionitem is rewritten on each pass.
                    Map<String, String> map = new HashMap<>();
                    //获取业务模型Key和审批操作动作编码
                    DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                    String isEmed = ((DynamicObject) col.get(i)).getString("billtype.isembed");

                    if (collection.size() > 0) {
                        DynamicObject dataEntity;
                        for (int j = 0; j < collection.size(); j++) {
                            //业务模型编码
                            String billType = (String) ((DynamicObject) collection.get(j)).get("bindbill.number");
                            //关联ERP
                            String erpNumber = ((DynamicObject) collection.get(j)).getString("externalerp.number");
                            dataEntity = null;
                            // The snapshot is bound to the entity type of the bound bill number.
                            // Without a snapshot, billid must parse as a long to load the bill by
                            // id.
                            if (bizdata != null) {
                                // 反序列化
                                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                        (DynamicObjectType) ORM.create().getDataEntityType(billType));
                                DcJsonSerializer jser = new DcJsonSerializer(binder);
                                dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                            } else {
                                ORM orm = ORM.create();

                                dataEntity = orm.getById(billType, Long.parseLong(billid));
                            }
                            map.put("billtypeid", billtypeid + "");
                            map.put("billTypeKey", billType);
                            map.put("billid", billid + "");
                            map.put("taskID", id + "");
                            map.put("innermsg", innermsg);
                            map.put("opinion", opinion);
                            map.put("isEmbed", isEmed);
                            // 业务模型的外部单据编码
                            map.put("erpNumber", erpNumber);
                            map.put("tasktypeid", tasktypeid);
                            map.put("personid", personid);
                            map.put("state", state);

                            // 添加来源界面标识
                            map.put("origin", "tasklist");
                            // withdrawalids is sent as a JSON string only when non-empty.
                            // Otherwise the key is absent from the map.
                            if (!CollectionUtils.isEmpty(withdrawalids)) {
                                map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));

                            }
                            // 根据操作动作传递决策项
                            String action = formView.getPageCache().get("action");
                            if ("bd_nopass".equals(action)) {
                                map.put("decisionitem", "1");
                            } else if ("repulse".equals(action)) {
                                map.put("decisionitem", "2");
                            } else if ("repulse_both".equals(action)) {
                                map.put("decisionitem", "4");
                            }
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, formView, null, null, false);
                        }
                    } else {
                        formView.showTipNotification(
                                ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin"));
                    }
                }
                // 批量处理时不刷新列表
                if (!isBatchProcessing) {
                    refreshBillListAp(true);
                }
            }
            // 审批完毕后清除缓存的处理结果
            formView.getPageCache().remove("dealSuccess");
        }
    }

    /**
     * 按决策项审批的实现方法
     *
     * @param key     审批操作标识
     * @param taskIds 任务id集合
     */
    public void getTaskAndApprevalExt(String key, String opinion, String innermsg, List<Long> taskIds, List<Object> decisionItemIds,
                                      List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {
        if (taskIds == null || taskIds.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));

        } else if (decisionItemIds == null || decisionItemIds.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("决策项不允许为空，请配置决策项。", "MytaskListPlugin_40", "ssc-task-formplugin"));
        } else {
            // 多个任务批量进行处理
            for (int m = 0; m < taskIds.size(); m++) {
                Long id = taskIds.get(m);
                // This reads from getDataMyTasklist, unlike the plain approval path.
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
                String billid;
                // 记录任务类型
                String tasktypeid;
                // 任务的调配人Id
                String personid;
                // 任务状态
                String state;
                String bizdataString;
                Object bizdata_tag;

                for (int i = 0; i < col.size(); i++) {
                    billid = ((DynamicObject) col.get(i)).get("billid").toString();
                    long billtypeid = (long) ((DynamicObject) col.get(i)).get("billtype");
                    tasktypeid = ((DynamicObject) col.get(i)).getString("tasktypeid");
                    personid = ((DynamicObject) col.get(i)).getString("personid");
                    state = ((DynamicObject) col.get(i)).getString("state");

                    bizdata_tag = ((DynamicObject) col.get(i)).get("bizdata_tag");
                    String bizdata = null;
                    if (bizdata_tag != null) {
                        bizdataString = bizdata_tag.toString();
                        if (!StringUtils.isEmpty(bizdataString)) {
                            bizdata = bizdataString;
                        }
                    }
                    Map<String, String> map = new HashMap<>(16);
                    //获取业务模型Key和审批操作动作编码
                    DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                    String isEmed = ((DynamicObject) col.get(i)).getString("billtype.isembed");

                    if (collection.size() > 0) {
                        DynamicObject dataEntity;
                        for (int j = 0; j < collection.size(); j++) {
                            //业务模型编码
                            String billType = (String) ((DynamicObject) collection.get(j)).get("bindbill.number");
                            //关联ERP
                            String erpNumber = ((DynamicObject) collection.get(j)).getString("externalerp.number");
                            dataEntity = null;
                            if (bizdata != null) {
                                // 反序列化
                                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                        (DynamicObjectType) ORM.create().getDataEntityType(billType));
                                DcJsonSerializer jser = new DcJsonSerializer(binder);
                                dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                            } else {
                                ORM orm = ORM.create();
                                dataEntity = orm.getById(billType, Long.parseLong(billid));
                            }
                            map.put("billtypeid", billtypeid + "");
                            map.put("billTypeKey", billType);
                            map.put("billid", billid + "");
                            map.put("taskID", id + "");
                            map.put("innermsg", innermsg);
                            map.put("opinion", opinion);
                            map.put("isEmbed", isEmed);
                            map.put("decisionitemid", String.valueOf(decisionItemIds.get(0)));
                            // nodeItemId comes from the caller's page cache and may be null.
                            map.put("itemId", (String) formView.getPageCache().get("nodeItemId"));
                            // 业务模型的外部单据编码
                            map.put("erpNumber", erpNumber);
                            map.put("tasktypeid", tasktypeid);
                            map.put("personid", personid);
                            map.put("state", state);

                            // 添加来源界面标识
                            map.put("origin", "tasklist");
                            if (!CollectionUtils.isEmpty(withdrawalids)) {
                                map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));
                            }
                            // 根据操作动作传递决策项
                            String action = formView.getPageCache().get("action");
                            if ("bd_nopass".equals(action)) {
                                map.put("decisionitem", "1");
                            } else if ("repulse".equals(action)) {
                                map.put("decisionitem", "2");
                            } else if ("repulse_both".equals(action)) {
                                map.put("decisionitem", "4");
                            }
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, formView, null, null, false);
                        }
                    } else {
                        formView.showTipNotification(
                                ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin"));
                    }
                }
                // 批量处理时不刷新列表
                if (!isBatchProcessing) {
                    refreshBillListAp(true);
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // super runs first. For pages in needSkipPages the default hyperlink handling then stands.
        super.billListHyperLinkClick(args);

        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过的页面保持默认的超链接处理
        } else {
            // 取消超链接事件
            args.setCancel(true);
            String fielldName = args.getHyperLinkClickEvent().getFieldName();
            if ("subject".equals(fielldName)) {
                showFormApprovalTask();
            }
        }
    }

    /**
     * 打开任务审批页面
     */
    private void showFormApprovalTask() {
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRow selectedRowInfo = billListAp.getCurrentSelectedRowInfo();
        String poolType = getPageCache().get("pooltype");
        if (null == selectedRowInfo) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));

        } else {
            // The primary key goes through String so that both numeric and string key values
            // parse.
            long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));

            boolean isHisTask = true;
            String entityName = "task_taskhistory";
            CloseCallBack closeCallBack = null;
            // The completed pool reads task_taskhistory with no close callback. Any other pool
            // reads task_task and reports back through action_billhandling1 when the page closes.
            if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isHisTask = false;
                entityName = "task_task";
                closeCallBack = new CloseCallBack(this, "action_billhandling1");
            }
            QFilter idFilter = new QFilter("id", "=", taskId);
            DynamicObject simpleTaskObj = QueryServiceHelper.queryOne(entityName,
                    "id, personid.id, qualitysamplelibrary.id", new QFilter[]{idFilter});
            // No row means the task was removed after the list was loaded, so nothing is opened.
            if (null == simpleTaskObj) {
                getView().showTipNotification(
                        ResManager.loadKDString("该任务已被删除，请刷新任务列表", "MytaskListPlugin_52", "ssc-task-formplugin"));
                return;
            }

            // The reassignment check applies only to the active pool outside the to-be-tracked
            // state. There the current user must still be the task's assignee, or the page is not
            // opened.
            if (!isHisTask && !TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"))
                    && RequestContext.get().getCurrUserId() != simpleTaskObj.getLong("personid.id")) {
                getView().showTipNotification(
                        ResManager.loadKDString("此任务已经重分配，请刷新页面", "MytaskListPlugin_0", "ssc-task-formplugin"));
                return;
            }
            // A task linked to a quality sample library opens the quality check page instead. Its
            // close callback is replaced with action_doquatask_msg, even for completed tasks,
            // which otherwise have none.
            if (simpleTaskObj.getLong("qualitysamplelibrary.id") > 0) {
                closeCallBack = new CloseCallBack(this, "action_doquatask_msg");
                final boolean isTracked = TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"));
                TaskApprevalHelper.showFormToQualityCheck(getView(),
                        taskId, isHisTask, closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), isTracked);
            } else {
                TaskApprevalHelper.showFormToApprove(getView(), taskId, isHisTask,
                        closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
            }
        }
    }

    /**
     * @param msg 内部消息
     * @description 作用：根据操作更新任务的状态、审批意见和内部消息
     */
    private void updateTaskMsg(String msg, String opinion, String operation) {
        // taskid must be in the page cache. The task must still exist, because the first query row
        // is reloaded as a full task_task object.
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};
        DynamicObjectCollection collection = QueryServiceHelper.query("task_task", "id", filters);
        MainEntityType e = EntityMetadataCache.getDataEntityType("task_task");
        // 按任务id重新加载任务对象
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(((DynamicObject) collection.get(0)).getLong("id"), e);
        // Operation "5" sets rescan and "20" sets to-be-audit, both storing the opinion; here
        // opinion must be non-null. Any other operation only sets to-be-audit and keeps the old
        // message.
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
            // The opinion is cut to its first 2000 characters; for example, a 2500-character text
            // keeps characters 0 to 1999.
            obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        } else if (operation.equals("20")) {
            obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        // An empty msg leaves the stored inner message unchanged.
        if (!StringUtils.isEmpty(msg)) {
            obj.set("innerMsg", msg);
        }
        BusinessDataWriter.save(e, new Object[]{obj});
    }
}
