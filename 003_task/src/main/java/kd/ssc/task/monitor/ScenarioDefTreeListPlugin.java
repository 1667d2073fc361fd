/*
 * Tree list plugin for scenario definitions, whose tree nodes are scenario types: it guards and
 * redirects list operations and the tree delete button. beforeDoOperation blocks adding under the
 * root node, opens ssc_mon_authorize for one selected definition in the organization cached under
 * createOrg, and opens ssc_solution through showFormToExceptionSolution and initNotPreSet.
 * afterDoOperation marks the unprocessed ssc_exception records of successfully disabled scenarios
 * as disabled with a handling entry. treeToolbarClick refuses to delete preset scenario types or
 * types that still hold scenarios.
 */
package kd.ssc.task.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.monitor.ExceptionHandlingResultEnum;
import kd.ssc.monitor.ExceptionStatusEnum;

public class ScenarioDefTreeListPlugin  extends StandardTreeListPlugin {

    private static final String OP_NEW = "new";
    private static final String OP_AUTHORIZE = "mon_authorize";
    private static final String OP_EDIT_SOLUTION = "edit_solution";
    private static final Log log = LogFactory.getLog(ScenarioDefTreeListPlugin.class);


    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Read for the edit_solution branch; the authorize branch uses the operation's own
        // selected data instead.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        switch(operateKey) {
            //操作为新增时，如果是在根节点，则进行提示
            case OP_NEW:
                if(isRoot()) {
                    // Cancelling stops the standard new operation; the tip alone would not.
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("不能在根节点新增场景定义。",
                            "ScenarioDefListPlugin_0", "ssc-task-formplugin"));
                }
                break;

            case OP_AUTHORIZE:
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Authorization works on a single definition, so zero or several rows cancel the
                // operation.
                if(listSelectedData.size() != 1) {
                    args.setCancel(true);
                    getView().showTipNotification(
                            ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                                    "ScenarioDefListPlugin_1","ssc-task-formplugin")
                    );
                    return;
                }

                //组织id
                String useOrg = (String) this.getPageCache().get("createOrg");
                // Without a cached createOrg the operation is cancelled with no tip.
                if(useOrg == null) {
                    args.setCancel(true);
                    return;
                }
                Long scenarioDefPK = (Long) listSelectedData.get(0).getPrimaryKeyValue();
                // One authorization is looked up for the organization and scenario pair; if found,
                // its id opens the form in edit status, otherwise a new one is started, with both
                // ids passed as custom params either way.
                QFilter[] qFilters = new QFilter[] {new QFilter("ssc", QCP.equals, Long.valueOf(useOrg)),
                        new QFilter("scenariodef", QCP.equals, scenarioDefPK)};
                DynamicObject authorize = QueryServiceHelper.queryOne("ssc_mon_authorize", "id", qFilters);
                BillShowParameter sp = new BillShowParameter();
                sp.setFormId("ssc_mon_authorize");
                sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                sp.setCustomParam("ssc", Long.parseLong(useOrg));
                sp.setCustomParam("scenariodef", scenarioDefPK);
                if(authorize == null) {
                    log.info(String.format("为当前组织id-%s的场景id-%s未配置规则授权，进入新增。", useOrg, scenarioDefPK));
                    sp.setStatus(OperationStatus.ADDNEW);
                }else {
                    log.info(String.format("为当前组织id-%s的场景id-%s进行规则授权id-%s，进入编辑。", useOrg, scenarioDefPK, authorize.get("id")));
                    sp.setPkId(authorize.get("id"));
                    sp.setStatus(OperationStatus.EDIT);
                }
                this.getView().showForm(sp);
                break;
            case OP_EDIT_SOLUTION:
                // Exactly one row must be selected before showFormToExceptionSolution is called.
                if(selectedRows.size() != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ScenarioDefTreeListPlugin_0", "ssc-task-formplugin"));
                    args.setCancel(true);
                    return;
                }
                showFormToExceptionSolution(selectedRows);
            default:;
        }

    }

    /**
     * 判断是否是根节点
     */
    private boolean isRoot() {
        // Compares the root id with the current node id by calling equals on the root id, so a
        // null current node id counts as not root.
        return this.getTreeModel().getRoot().getId().equals(this.getTreeModel().getCurrentNodeId());
    }
/**
 * @description 禁用时处理异常信息
 */
@Override
public void afterDoOperation(AfterDoOperationEventArgs args) {
    // Only disable is handled: for the definitions that disabled successfully, every unprocessed
    // ssc_exception whose scenario is one of them is set to disabled and gets a new handle_entry
    // row with the time, a disabled result and the current user, and all are saved in one call.
    super.afterDoOperation(args);
    AbstractOperate source = (AbstractOperate) args.getSource();
    String operateKey = source.getOperateKey();
    ((IListView) getView()).getSelectedRows();
    switch(operateKey) {
        // 禁用操作，禁用相应的异常信息
        case "disable":
            // Failed rows are left alone, and with no successes nothing is queried.
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if(CollectionUtils.isEmpty(successPkIds)) {
                return;
            }
            QFilter pkIdFilter = new QFilter("scenario", QCP.in,successPkIds);
            QFilter statusFilter = new QFilter("status",QCP.equals, ExceptionStatusEnum.UN_PROCESSED.getValue());
            // Loaded as full business objects including the handle_entry fields, so the status
            // change and the new entry rows can be saved back.
            DynamicObject[] exceptionDos = BusinessDataServiceHelper.load("ssc_exception",
                    "id,status,handle_entry.handling_time,handle_entry.handling_result,handle_entry.handler",
                    new QFilter[]{pkIdFilter,statusFilter});
            if(exceptionDos == null || exceptionDos.length == 0) {
                return;
            }
            Long userId = UserServiceHelper.getCurrentUserId();
            for(DynamicObject exceptionDo : exceptionDos) {
                exceptionDo.set("status", ExceptionStatusEnum.DISABLED.getValue());
                DynamicObjectCollection clos = exceptionDo.getDynamicObjectCollection("handle_entry");
                DynamicObject newRow = clos.addNew();
                newRow.set("handling_time", new Date());
                newRow.set("handling_result", ExceptionHandlingResultEnum.DISABLED.getValue());
                newRow.set("handler",userId);
            }
            SaveServiceHelper.save(exceptionDos);
        default:;
    }

}

    /**
     * Only btndel is checked; other buttons, and delete on the root node, go straight to the
     * standard handling. For another node the delete proceeds only when it is not a preset
     * ssc_scenario_type (preset "1") and no ssc_scenario_def has it as its group.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        if (key.equals("btndel")) {
            Object currentNodeId = getTreeModel().getCurrentNodeId();
            if (getTreeModel().getRoot().getId().equals(currentNodeId)) {
                super.treeToolbarClick(e);

            } else {
                // The node id is turned into a string and then a long, so a non-numeric id throws
                // NumberFormatException.
                QFilter[] qFilters = new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(currentNodeId + "")),
                        new QFilter("preset", QCP.equals, "1")};
                QFilter groupFilter = new QFilter("group", QCP.equals, Long.parseLong(currentNodeId + ""));
                if (QueryServiceHelper.exists("ssc_scenario_type", qFilters)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("预置场景类型不可删除。",
                                    "ScenarioDefListPlugin_2", "ssc-task-formplugin")
                    );
                } else if(QueryServiceHelper.exists("ssc_scenario_def",groupFilter.toArray())){
                    getView().showTipNotification(
                            ResManager.loadKDString("当前场景类型下已有场景不可删除。",
                                    "ScenarioDefListPlugin_3","ssc-task-formplugin"));
                }else {
                    super.treeToolbarClick(e);
                }
            }
        } else {
            super.treeToolbarClick(e);
        }

    }
/**
 * Opens ssc_solution in a new main tab for the first selected definition, passing defId, createOrg
 * when it is non-zero, and isPreset. Preset definitions always open their solution read-only; the
 * others go through initNotPreSet, which may stop the form from opening.
 */
private void showFormToExceptionSolution(ListSelectedRowCollection selectedRows) {
        Long defId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        String customFilterSer = (String) getPageCache().get("customfilter");
        List<Map<String, List<Object>>> customFilterList = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customFilterSer,ArrayList.class);
        // Long.valueOf throws if createOrg is absent from the page cache.
        Long sscId = Long.valueOf(getPageCache().get("createOrg"));
        BillShowParameter billShowParameter = new BillShowParameter();
        QFilter filter1 = new QFilter("id",QCP.equals,defId);
        QFilter[] qFilters = new QFilter[]{filter1};
        DynamicObject scenarioDefDo = QueryServiceHelper.queryOne("ssc_scenario_def","id,createorg,preset,solution",qFilters);
        Long createOrg = scenarioDefDo.getLong("createorg");
        boolean isPreset = scenarioDefDo.getBoolean("preset");
        Long solutionId = scenarioDefDo.getLong("solution");
        if(isPreset){//详情打开解决方案
            billShowParameter.setPkId(solutionId);
            billShowParameter.setStatus(OperationStatus.VIEW);
        }else{
            boolean success = initNotPreSet(sscId, billShowParameter, createOrg, solutionId);
            if(!success){
                return;
            }
        }
        billShowParameter.setFormId("ssc_solution");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("defId",defId.toString());
        // A zero createorg from the query is left out of the params.
        if(createOrg != 0){
            billShowParameter.setCustomParam("createOrg",createOrg.toString());
        }
        billShowParameter.setCustomParam("isPreset",isPreset);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Sets the status for a non-preset definition and returns false only when the form must not
     * open. With current org 100: solution 5 created in 100 opens for editing; solution 5 created
     * in 200 opens read-only; no solution (null or 0) and created in 100 opens as new; no solution
     * and created in 200 shows a tip to switch to the creating organization and returns false.
     */
    private boolean initNotPreSet(Long sscId, BillShowParameter billShowParameter, Long createOrg, Long solutionId) {
        if(solutionId != null && solutionId != 0){
           billShowParameter.setPkId(solutionId);
            if(sscId.equals(createOrg)){
                billShowParameter.setStatus(OperationStatus.EDIT);
            }else{
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
        }else{
            if(!sscId.equals(createOrg)){
                getView().showTipNotification(
                        ResManager.loadKDString("当前场景无解决方案，如需维护，需切换至创建组织进行新增维护。",
                                "ScenarioDefTreeListPlugin_1","ssc-task-formplugin"));
                return false;
            }
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        return true;
    }


}
