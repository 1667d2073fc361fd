/*
 * A form plugin that links the chosen decision items to pairs of business bill and task type
 * within one shared-service center, stored as task_decisionitem_re records. On new data it fills
 * the "entryentity" grid with the center's bills of effective status "1", and the "includeonway"
 * box adds or removes the bills of status "2". Before binding, it ticks the approval-result boxes
 * from the approval types of the items' existing relations. On "btnok" it turns the selected rows
 * into bill/task-type pairs, saves the missing relations, reports "assignok" or "assignfail" to
 * the parent and closes. The center id comes from the custom param "sscid".
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @desc: 指定决策项插件
 */
public class AssignDecisionItemPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * Both loaders use this field list. The aliases flatten reference ids to plain names such as
     * ssccenter and decisionitem.
     */
    private static final String FIELD_DECISIONITEMRELATION = "id,number,name, ssccenter.id ssccenter,decisionitem.id decisionitem,billtypeid.id billtypeid,tasktypeid.id tasktypeid," +
            "approvaltype,status,enable,createtime";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the button's listener so that click() is called for "btnok".
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        FormShowParameter param = this.getView().getFormShowParameter();
        // The caller passes the decision item ids as "decisionitemlist". A null or empty list
        // skips the checkbox setup.
        List<Long> ids = (List) param.getCustomParam("decisionitemlist");
        if (ids != null && ids.size() > 0) {
            QFilter filter = new QFilter("decisionitem", "in", ids);
            DynamicObject[] relations = this.getDecisionItemCols(new QFilter[]{filter});

            if (relations == null || relations.length == 0) {
                return;
            }

            // 根据"approvaltype展示审批结果"
            Set<String> approvaltypeSet = new HashSet<>();
            for (DynamicObject item : relations) {
                String approvalType = item.getString("approvaltype");
                // approvaltype holds comma-separated codes. Splitting every relation's value into
                // one set gives the union, e.g. relations "0,1" and "2" give {"0","1","2"}.
                String[] typeArr = approvalType.split(",");
                approvaltypeSet.addAll(Arrays.asList(typeArr));
            }

            IDataModel model = this.getModel();
            // Each code in the union ticks its box, and other codes are ignored. Boxes are only
            // ever set to true here, never cleared.
            for (String approvalType : approvaltypeSet) {
                if ("0".equals(approvalType)) {
                    model.setValue("approvalfail", Boolean.TRUE);
                } else if ("1".equals(approvalType)) {
                    model.setValue("approvalpass", Boolean.TRUE);
                } else if ("2".equals(approvalType)) {
                    model.setValue("approvalreback", Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // Null means no center id was found, and the grid then stays empty.
        DynamicObjectCollection effectiveBizBills = getTaskTypeData("1");
        if (effectiveBizBills != null) {
            int pos = 0;
            // All rows are created up front so that pos can address them as 0..n-1 in query order.
            // The select reads the task type from the bill's entry rows, so each result row, and
            // each grid row, is one bill/task-type pair.
            model.batchCreateNewEntryRow("entryentity", effectiveBizBills.size());
            for (DynamicObject bizBill : effectiveBizBills) {
                model.setValue("billtypeid", bizBill.get("billtypeid"), pos);
                model.setValue("billtypename", bizBill.get("billtypename"), pos);
                model.setValue("effective", bizBill.get("effective"), pos);
                model.setValue("tasktypeid", bizBill.get("tasktypeid"), pos);
                model.setValue("tasktype", bizBill.get("tasktype"), pos);
                pos++;
            }
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the change set is read.
        Object propValue = valueSet[0].getNewValue();

        if ("includeonway".equals(propName)) {
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) model.getEntryEntity("entryentity");
            // Checking appends status "2" bills straight into the entry collection with addNew,
            // without going through model.setValue.
            if ((boolean) propValue) {
                DynamicObjectCollection onWayBizBills = getTaskTypeData("2");
                if (onWayBizBills == null) {
                    return;
                }
                for (DynamicObject bizBill : onWayBizBills) {
                    DynamicObject addNew = entryEntity.addNew();
                    addNew.set("billtypeid", bizBill.get("billtypeid"));
                    addNew.set("billtypename", bizBill.get("billtypename"));
                    addNew.set("effective", bizBill.get("effective"));
                    addNew.set("tasktypeid", bizBill.get("tasktypeid"));
                    addNew.set("tasktype", bizBill.get("tasktype"));
                }
            } else {
                // Unchecking removes exactly the rows whose effective status is "2". Rows with "1"
                // from afterCreateNewData stay.
                entryEntity.removeIf(en -> "2".equals(en.getString("effective")));
            }
            // The collection was edited directly, so it is set back on the data entity and the
            // grid is refreshed to show the change.
            model.getDataEntity(true).set("entryentity", entryEntity);
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctrl.getKey())) {
            this.assignDecisionItem();
        }
    }

    /**
     * @desc: 指定决策项
     */
    private void assignDecisionItem() {
        // 解析参数
        FormShowParameter param = this.getView().getFormShowParameter();
        List<Long> decisionItemIds = (List) param.getCustomParam("decisionitemlist");
        // The center id arrives as a String. An empty value stops the save with a timeout tip.
        String sscid = (String) param.getCustomParam("sscid");

        if (StringUtils.isEmpty(sscid)) {
            this.getView().showTipNotification(ResManager.loadKDString("系统超时，您选择的共享中心数据失效！", "AssignDecisionItemPlugin_0", "ssc-task-formplugin"));
            return;
        }

        // 获取选中行的业务单据类型和任务类型
        AbstractGrid grid = this.getControl("entryentity");
        // Selected rows are indexes into the entry collection. Each row becomes a map with just
        // billtypeid and tasktypeid.
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> taskBillMapList = new ArrayList<>(16);
        for (int rows : selectedRows) {
            Map<String, Object> taskBillMap = new HashMap<>(2);
            DynamicObject dyo = (DynamicObject) entryentity.get(rows);
            taskBillMap.put("billtypeid", dyo.get("billtypeid"));
            taskBillMap.put("tasktypeid", dyo.get("tasktypeid"));
            taskBillMapList.add(taskBillMap);
        }

        // With no selection the form shows a tip and stays open, so the user can pick rows.
        if (CollectionUtils.isEmpty(taskBillMapList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "AssignDecisionItemPlugin_4", "ssc-task-formplugin"));
            return;
        }

        // 保存
        boolean isSuccess = saveDecisionItemRelation(sscid, decisionItemIds, taskBillMapList);
        // The parent gets the result through returnDataToParent before the form closes.
        if (isSuccess) {
            this.getView().returnDataToParent("assignok");
        } else {
            this.getView().returnDataToParent("assignfail");
        }
        this.getView().close();
    }

    /**
     * @desc: 保存决策项与共享中心、单据类型、任务类型的关系
     * @param sscid 共享中心
     * @param decisionItemIds 决策项
     * @param taskBillMap 单据
     * @return: boolean
     */
    private boolean saveDecisionItemRelation(String sscid, List<Long> decisionItemIds,  List<Map<String, Object>> taskBillMap) {
        // This center filter is shared by every lookup in the loops below.
        QFilter sscidFilter = new QFilter("ssccenter", "=", Long.parseLong(sscid));
        List<DynamicObject> newDecisionItemList = new ArrayList<>();
        // Every decision item is paired with every selected row, with one query per pair, e.g. 2
        // items × 3 rows make 6 lookups.
        for (int i = 0; i < decisionItemIds.size(); i++) {
            // 指定决策项
            QFilter decisionItemIdFilter = new QFilter("decisionitem", "=", decisionItemIds.get(i));

            for (int j = 0; j < taskBillMap.size(); j++) {
                // 指定业务单据
                QFilter billTypeIdFilter = new QFilter("billtypeid", "=", taskBillMap.get(j).get("billtypeid"));
                // 指定任务类型
                QFilter taskTypeIdFilter = new QFilter("tasktypeid", "=", taskBillMap.get(j).get("tasktypeid"));

                // 查询决策项对象
                DynamicObject dyDecisionItemRel = getDecisionItem(new QFilter[]{sscidFilter, billTypeIdFilter, taskTypeIdFilter, decisionItemIdFilter});

                // An existing relation is left unchanged. Only a missing combination gets a new
                // record, with status "A", enable "1", the current time, and the decision item id
                // as text for both number and name.
                if (dyDecisionItemRel == null) {
                    dyDecisionItemRel = BusinessDataServiceHelper.newDynamicObject("task_decisionitem_re");
                    newDecisionItemList.add(dyDecisionItemRel);
                    dyDecisionItemRel.set("ssccenter", sscid);
                    dyDecisionItemRel.set("decisionitem", decisionItemIds.get(i));
                    dyDecisionItemRel.set("billtypeid", taskBillMap.get(j).get("billtypeid"));
                    dyDecisionItemRel.set("tasktypeid", taskBillMap.get(j).get("tasktypeid"));
                    dyDecisionItemRel.set("status", "A");
                    dyDecisionItemRel.set("enable", "1");
                    dyDecisionItemRel.set("createtime", new Date());
                    dyDecisionItemRel.set("number", decisionItemIds.get(i).toString());
                    dyDecisionItemRel.set("name", decisionItemIds.get(i).toString());
                }
            }
        }

        boolean isNewSuccess = false;
        // No new records counts as success, because every pair already existed. Otherwise success
        // means save returned a non-empty result.
        if (newDecisionItemList.size() > 0) {
            DynamicObject[] newDecisionItemArr = new DynamicObject[newDecisionItemList.size()];
            newDecisionItemList.toArray(newDecisionItemArr);
            Object[] ret = SaveServiceHelper.save(newDecisionItemArr);
            if (ret != null && ret.length > 0) {
                isNewSuccess = true;
            }
        } else {
            isNewSuccess = true;
        }

        return isNewSuccess;
    }

    /**
     * @desc: 查询指定决策项
     * @param filters 查询条件
     */
    private DynamicObject getDecisionItem(QFilter[] filters) {
        // Returns null when nothing matches, and saveDecisionItemRelation treats that as "create a
        // new relation".
        return BusinessDataServiceHelper.loadSingle("task_decisionitem_re", FIELD_DECISIONITEMRELATION, filters);
    }

    /**
     * @desc: 查询指定业务对象
     * @param filters 查询条件
     */
    private DynamicObject[] getDecisionItemCols(QFilter[] filters) {
        return BusinessDataServiceHelper.load("task_decisionitem_re", FIELD_DECISIONITEMRELATION, filters);
    }

    /**
     * @desc: 取共享中心下的业务单据
     * @param effectiveStatus 生失效状态
     * @return: 业务单据集合，无共享中心时为 null
     */
    private DynamicObjectCollection getTaskTypeData(String effectiveStatus) {
        // The page cache is checked first. On the first call the id is copied from the custom
        // param into the cache, so later calls, such as toggling "includeonway", reuse it.
        String sscId = (String) this.getPageCache().get("sscid");
        if (sscId == null) {
            FormShowParameter param = this.getView().getFormShowParameter();
            sscId = (String) param.getCustomParam("sscid");
            this.getPageCache().put("sscid", sscId);
        }

        // A blank id returns null, which both callers check before touching the grid.
        if (StringUtils.isNotBlank(sscId)) {
            // 业务单据的数据选取逻辑，即业务单据的值如何获取
            String selectFields = "id billtypeid,name billtypename,effective,entryentity.tasktype.id tasktypeid,entryentity.tasktype.name tasktype";
            // 指定生失效状态的单据
            QFilter qFilterOnWay = new QFilter("effective", "=", effectiveStatus);
            // sscId 对应的业务单据
            QFilter qFilterSsc = new QFilter("ssccenter", "=", Long.valueOf(sscId));
            // Both filters must hold: the requested effective status and the center's id as a
            // Long.
            return QueryServiceHelper.query("task_taskbill", selectFields, new QFilter[]{qFilterOnWay, qFilterSsc});
        }
        return null;
    }
}
