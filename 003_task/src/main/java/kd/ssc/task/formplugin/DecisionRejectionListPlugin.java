/*
 * Lists the workflow nodes a task can be rejected back to and returns the chosen node to the
 * parent form. Before binding, it loads the task record named by the "taskId" custom parameter. It
 * then asks the workflow service for the rejectable nodes under the "decisionValue" parameter and
 * adds each node's latest approval record for the bill. Rows whose item id equals the "nodeItemId"
 * parameter are stored in the page cache, selected after binding, and then the cache entry is
 * removed. On "btn_ok", the operation is refused unless exactly one row is selected, and
 * afterwards that row is sent back as a JSON string.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;

import org.apache.commons.lang3.StringUtils;

public class DecisionRejectionListPlugin extends AbstractBillPlugIn implements ItemClickListener {

    /**
     * The entry rows are created here, before binding, so that afterBindData can select the rows
     * cached during the fill.
     */
    @Override
    public void beforeBindData(EventObject e) {
        showDecisionRejectionList();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // This cast expects every operation source reaching this form to be an AbstractOperate.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("btn_ok".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // If no row or several rows are selected, a tip is shown and the operation is
            // cancelled.
            if (selectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个驳回至的节点。", "DecisionRejectionListPlugin_0", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("btn_ok".equals(operateKey)) {
            // If no row is selected, the map stays empty and the parent still receives "{}".
            Map<String, Object> returnDataMap = new HashMap<>(8);
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length != 0) {
                // Only the first selected index is read, which matches the single-row check in
                // beforeDoOperation.
                int selectRow = selectRows[0];
                String nodeItemId = (String) this.getModel().getValue("nodeitemid", selectRow);
                String nodeName = (String) this.getModel().getValue("nodename", selectRow);
                String nodeUserName = (String) this.getModel().getValue("nodeusername", selectRow);
                // The display name joins node and user with a hyphen, so node "Audit" and user
                // "Manager" give "Audit-Manager". A blank user name leaves just "Audit".
                String nodeShowName = nodeName;
                if (StringUtils.isNotBlank(nodeUserName)) {
                    nodeShowName = nodeName + "-" + nodeUserName;
                }
                returnDataMap.put("nodeShowName", nodeShowName);
                returnDataMap.put("nodeItemId", nodeItemId);
            }
            String jsonString = JSON.toJSONString(returnDataMap);
            // The parent gets a JSON object with the keys nodeShowName and nodeItemId.
            this.getView().returnDataToParent(jsonString);
        }
    }

    /**
     * 构造工作流形式的参数，通过工作流接口查询驳回结果
     */
    private void showDecisionRejectionList() {
        List<DecisionRejectionGrid> gridList = this.getDecisionRejectionData();
        setDecisionRejectionData(gridList);
    }

    /**
     * 查询驳回结果
     */
    private List<DecisionRejectionGrid> getDecisionRejectionData() {
        // The "taskId" parameter must be a numeric string, because Long.valueOf throws on null or
        // non-numeric text.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 根据任务id查询流程id
        Long taskId =  Long.valueOf((String) formShowParameter.getCustomParam("taskId"));
        QFilter idFilter = new QFilter("id", "=", taskId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_task",
                "id,billid,billtype,assignid,itemid", new QFilter[]{idFilter});
        // The task's assignid is the workflow id passed to getRejectNodes. Its billid keys the
        // lookup of approval records.
        Long workFlowId = dynamicObject.getLong("assignid");
        String billId = dynamicObject.getString("billid");
        // 通过决策表达式查询工作流可驳回的节点
        String decisionValue = (String) formShowParameter.getCustomParam("decisionValue");
        List<DecisionRejectionGrid> gridList = new ArrayList<>();
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // 查询各节点最新审批记录
        Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
        if (CollectionUtils.isNotEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                DecisionRejectionGrid rejectionGrid = new DecisionRejectionGrid();
                String itemId = wfRejectNodesModel.getItemId();
                // Grid rows follow the order of rejectNodeList, and every node yields exactly one
                // row. A node with an approval record takes its activity name, assignee and record
                // text. A node without one keeps the workflow node name and leaves user and record
                // null.
                ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);
                if (approvalRecordItem != null) {
                    rejectionGrid.setNodeItemId(itemId);
                    rejectionGrid.setNodeName(approvalRecordItem.getActivityName());
                    rejectionGrid.setNodeUserName(approvalRecordItem.getAssignee());
                    // The record text is the time, a space, then the result, for example a time
                    // value followed by " " and the result text.
                    rejectionGrid.setApprovalRecord(approvalRecordItem.getTime() + " " + approvalRecordItem.getResult());
                    gridList.add(rejectionGrid);
                } else {
                    rejectionGrid.setNodeItemId(itemId);
                    rejectionGrid.setNodeName(wfRejectNodesModel.getName());
                    gridList.add(rejectionGrid);
                }
            }
        }
        return gridList;
    }

    /**
     * 驳回结果放入表格中
     */
    private void setDecisionRejectionData(List<DecisionRejectionGrid> gridList) {
        // With an empty list no rows are created and nothing is cached, so afterBindData selects
        // nothing.
        if (CollectionUtils.isNotEmpty(gridList)) {
            IDataModel dataModel = this.getModel();
            String nodeItemId = (String) this.getView().getFormShowParameter().getCustomParam("nodeItemId");
            List<Integer> selectRows = new ArrayList<>();
            // The rows are filled at indexes 0 to size-1 in list order, so a row index equals the
            // position in gridList.
            dataModel.batchCreateNewEntryRow("entryentity", gridList.size());
            int size = gridList.size();
            for (int i = 0; i < size; i++) {
                DecisionRejectionGrid decisionRejectionGrid = gridList.get(i);
                dataModel.setValue("nodeitemid", decisionRejectionGrid.getNodeItemId(), i);
                dataModel.setValue("nodename", decisionRejectionGrid.getNodeName(), i);
                dataModel.setValue("nodeusername", decisionRejectionGrid.getNodeUserName(), i);
                dataModel.setValue("approvalrecord", decisionRejectionGrid.getApprovalRecord(), i);
                // Every row whose item id equals the parameter is collected, so duplicate item ids
                // give several selected indexes. A null parameter selects none.
                if (nodeItemId != null && nodeItemId.equals(decisionRejectionGrid.getNodeItemId())) {
                    selectRows.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(selectRows)) {
                // The indexes are cached as a JSON array, for example [2], for afterBindData to
                // read back as int[].
                this.getPageCache().put("selectRows", SerializationUtils.toJsonString(selectRows));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String selected = this.getPageCache().get("selectRows");
        if (!StringUtils.isBlank(selected)) {
            // The first cached index also becomes the grid's focus row.
            int[] selectRows = SerializationUtils.fromJsonString(selected, int[].class);
            AbstractGrid entryGrid = (AbstractGrid) this.getControl("entryentity");
            entryGrid.selectRows(selectRows, selectRows[0]);
        }
        // The entry is removed even when nothing was cached, so a later binding does not reselect
        // stale rows.
        this.getPageCache().remove("selectRows");
    }

    /**
     * Holds one grid row before it is written to the entry. nodeUserName and approvalRecord stay
     * null for nodes that have no approval record.
     */
    private static class DecisionRejectionGrid {

        private String nodeItemId;
        private String nodeName;
        private String nodeUserName;
        private String approvalRecord;

        public String getNodeItemId() {
            return nodeItemId;
        }

        public void setNodeItemId(String nodeItemId) {
            this.nodeItemId = nodeItemId;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getNodeUserName() {
            return nodeUserName;
        }

        public void setNodeUserName(String nodeUserName) {
            this.nodeUserName = nodeUserName;
        }

        public String getApprovalRecord() {
            return approvalRecord;
        }

        public void setApprovalRecord(String approvalRecord) {
            this.approvalRecord = approvalRecord;
        }
    }

}
