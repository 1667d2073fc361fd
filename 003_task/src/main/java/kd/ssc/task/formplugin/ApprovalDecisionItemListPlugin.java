/*
 * Lists decision items so the user can pick some and hand them back to the parent form, either
 * with a rejection target node per item or as a plain selection. `initialize` caches the first
 * task id. The list data provider fills a display-only `decisionrejection` column for each row and
 * records each row's node id in the page cache entry `curNodeItemIdMap`. Clicking that column
 * opens a modal rejection dialog, whose callback stores the chosen node for that row and refreshes
 * the list so the choice shows. `btdown` returns the selected ids, minus withdrawn ones, with the
 * first item's node id; `btnok` returns all selected ids.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;

/**
 * 审批决策列表插件
 */
public class ApprovalDecisionItemListPlugin extends AbstractListPlugin {

	// 任务审批表
	private static final String FORM_TASKAPPROVAL = "task_approve";

	/**
	 * Takes only the first entry of the `taskids` custom parameter and caches it as a string under
	 * `taskId`, where the data provider and the rejection dialog read it. A null or empty
	 * `taskids` list makes this throw.
	 */
	@Override
	public void initialize() {
		super.initialize();

		FormShowParameter param = this.getView().getFormShowParameter();
		List<Long> taskIds = (List<Long>) param.getCustomParam("taskids");
		String taskId = String.valueOf(taskIds.get(0));
		this.getPageCache().put("taskId", taskId);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// `afterBindData` hides one of these two buttons, so each opening of the list shows just
		// one of them.
		this.addClickListeners("btdown",  "btnok");
	}

	/**
	 * 按钮点击事件，将选中的决策项返回父页面
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		if ("btdown".equalsIgnoreCase(ctrl.getKey())) {
			ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择决策项", "ApprovalDecisionItemListPlugin_0", "ssc-task-formplugin", new Object[0]));
				return;
			}

			// Ids listed in the caller's `withdrawalids` are dropped from the selection. When that
			// list is absent or empty, every selected row is kept.
			List<Object> selectIdList = new ArrayList();
			FormShowParameter param = this.getView().getFormShowParameter();
			List<Object> withdrawalids = (List<Object>) param.getCustomParam("withdrawalids");
			if (withdrawalids != null && withdrawalids.size() > 0) {
				for (ListSelectedRow item : selectedRows) {
					Object selectItemId = item.getPrimaryKeyValue();
					if (!withdrawalids.contains(selectItemId)) {
						selectIdList.add(selectItemId);
					}
				}
			} else {
				for (ListSelectedRow item : selectedRows) {
					Object selectItemId = item.getPrimaryKeyValue();
					selectIdList.add(selectItemId);
				}
			}

			// Example: with rows 5 and 7 selected and both present in `withdrawalids`, nothing is
			// left, so the same tip is shown and nothing is returned.
			if (selectIdList.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择决策项", "ApprovalDecisionItemListPlugin_0", "ssc-task-formplugin", new Object[0]));
				return;
			}
			String operationkey = (String) param.getCustomParam("operationkey");
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("decisionitemids", selectIdList);

			// Only the first remaining id is looked up, in the `curNodeItemIdMap` that rendering
			// filled, and the cast assumes the primary keys are `Long`. If that row never got a
			// node, `nodeItemId` is returned as null.
			Long curPkId = (Long) selectIdList.get(0);
			returnData.put("nodeItemId", getCurNodeItemId(curPkId));
			returnData.put("taskids", param.getCustomParam("taskids"));
			returnData.put("withdrawalids", withdrawalids);
			returnData.put("opinion", param.getCustomParam("opinion"));
			returnData.put("innermsg", param.getCustomParam("innermsg"));
			returnData.put("operationkey", operationkey);
			returnData.put("isCanRescan", param.getCustomParam("isCanRescan"));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}else if("btnok".equalsIgnoreCase(ctrl.getKey())){
			// Unlike `btdown`, this path does no withdrawal filtering and sends no node id,
			// opinion or message back.
			ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
			if (selectedRows==null||selectedRows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择决策项", "ApprovalDecisionItemListPlugin_0", "ssc-task-formplugin", new Object[0]));
				return;
			}

			List<Object> selectIdList = new ArrayList();
			for (ListSelectedRow item : selectedRows) {
				Object selectItemId = item.getPrimaryKeyValue();
				selectIdList.add(selectItemId);
			}
			FormShowParameter param = this.getView().getFormShowParameter();
			String operationkey = (String) param.getCustomParam("operationkey");
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("decisionitemids", selectIdList);
			returnData.put("taskids", param.getCustomParam("taskids"));
			returnData.put("operationkey", operationkey);
			returnData.put("isCanRescan", param.getCustomParam("isCanRescan"));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}

	}


	/**
	 * 控制按钮是否可见
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter param = this.getView().getFormShowParameter();
		String parentFormId = param.getParentFormId();
		// Opened from `task_approve`, only `btnok` stays visible; opened from any other parent,
		// only `btdown` stays.
		if (FORM_TASKAPPROVAL.equalsIgnoreCase(parentFormId)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btdown" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fielldName = args.getHyperLinkClickEvent().getFieldName();
		// Default hyperlink handling is cancelled for every field, and only the
		// `decisionrejection` column opens anything.
		args.setCancel(true);
		if ("decisionrejection".equals(fielldName)) {
			openDecisionRejectionDialog();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			// If the dialog closes without data, the caches and the list are left as they were.
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			reDecisionRejection(closedCallBackEvent);
		}
	}

	/**
	 * 刷新驳回决策项单据
	 */
	private void reDecisionRejection(ClosedCallBackEvent closedCallBackEvent) {
		// The dialog's return value is a JSON string carrying `nodeItemId` and `nodeShowName`. An
		// empty string is ignored.
		String jsonString = (String) closedCallBackEvent.getReturnData();
		if (StringUtils.isNotEmpty(jsonString)) {
			Map<String, String> returnDataMap = JSON.parseObject(jsonString, Map.class);
			String nodeItemId = returnDataMap.get("nodeItemId");
			String nodeShowName = returnDataMap.get("nodeShowName");

			BillList list = this.getControl("billlistap");
			// The row the rejection dialog was opened for, cached when the dialog was shown.
			Long pKId = Long.valueOf(this.getPageCache().get("rejectionPkId"));

			// `pKId`, `nodeItemId` and `nodeShowName` hold the latest choice. `getData` applies it
			// to the matching row before it checks the per-row maps.
			this.getPageCache().put("pKId", String.valueOf(pKId));
			this.getPageCache().put("nodeItemId", nodeItemId);
			this.getPageCache().put("nodeShowName", nodeShowName);
			// Keep each row's chosen node so a later choice on another row does not reset it.
			Map<String, String> chosenNodeItemIdMap = getCachedStringMap("chosenNodeItemIdMap");
			chosenNodeItemIdMap.put(String.valueOf(pKId), nodeItemId);
			this.getPageCache().put("chosenNodeItemIdMap", SerializationUtils.toJsonString(chosenNodeItemIdMap));
			Map<String, String> chosenNodeShowNameMap = getCachedStringMap("chosenNodeShowNameMap");
			chosenNodeShowNameMap.put(String.valueOf(pKId), nodeShowName);
			this.getPageCache().put("chosenNodeShowNameMap", SerializationUtils.toJsonString(chosenNodeShowNameMap));
			// Refreshing calls the provider's `getData` again, so the row shows the new node name.
			list.refresh();
		}
	}

	/**
	 * 驳回至决策项弹窗
	 */
	private void openDecisionRejectionDialog() {
		String taskId = this.getPageCache().get("taskId");
		// Uses the row whose hyperlink was clicked.
		ListSelectedRow row = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
		// The row id is cached because the close callback receives only the dialog's return data,
		// not the row that opened it.
		this.getPageCache().put("rejectionPkId", String.valueOf(row.getPrimaryKeyValue()));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
				"task_decisionitem");
		// The item's decision value goes to the dialog and is the same value used to look up the
		// default reject node.
		String decisionValue = dynamicObject.getString("decisionvalue");
		// 打开驳回决策项表单
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_decisionrejection");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
		para.setCustomParam("taskId", taskId);
		para.setCustomParam("decisionValue", decisionValue);
		// This passes the node id of the latest choice made on this page, whichever row it was
		// for, and null before any choice.
		para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
		this.getView().showForm(para);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		IPageCache pageCache = this.getPageCache();
		// The anonymous provider reads state from the captured page cache on every page load, so
		// refreshes pick up new choices without rebuilding the provider.
		ListDataProvider provider = new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				String taskId = pageCache.get("taskId");
				String nodeShowName = pageCache.get("nodeShowName");
				Long pKId = null;
				if (pageCache.get("pKId") != null) {
					pKId = Long.valueOf(pageCache.get("pKId"));
				}
				// Nodes chosen earlier for other rows, keyed by row id.
				Map<String, String> chosenNodeItemIdMap = getCachedStringMap("chosenNodeItemIdMap");
				Map<String, String> chosenNodeShowNameMap = getCachedStringMap("chosenNodeShowNameMap");

				// The task is loaded on each `getData` call. Its `billid` and `assignid` drive the
				// default node lookup.
				DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId,
						"task_task", "billid,assignid,itemid");

				DynamicObjectCollection dynObjs = super.getData(start, limit);
				//添加一个动态属性，用于显示缓存值到界面
				DynamicSimpleProperty decisionRejectionProp = new DynamicSimpleProperty(
						"decisionrejection", String.class, "");
				// The extra property is added to the loaded collection's type so that
				// `set("decisionrejection")` is accepted on each row.
				dynObjs.getDynamicObjectType().addProperty(decisionRejectionProp);
				for (int i = 0; i < dynObjs.size(); i++) {
					DynamicObject object = (DynamicObject) dynObjs.get(i);
					String decisionValue = (String) object.get("decisionvalue");
					Long id = (Long) object.get("id");
					// Each row is filled in order of precedence: the latest choice, then an
					// earlier choice for that row, then the default reject node. Example: choose a
					// node for row 5 and then for row 7. `pKId` is now 7, so row 7 uses
					// `nodeShowName` while row 5 is filled from the chosen-node maps.
					if (id.equals(pKId)) {// 回显选择的节点信息
						object.set("decisionrejection", nodeShowName);

						// 缓存当前选择的节点和决策项信息
						putCurNodeItemIdMap(id, pageCache.get("nodeItemId"));
					} else if (chosenNodeItemIdMap.containsKey(String.valueOf(id))) {
						object.set("decisionrejection", chosenNodeShowNameMap.get(String.valueOf(id)));
						putCurNodeItemIdMap(id, chosenNodeItemIdMap.get(String.valueOf(id)));
					}else {
						// The default label is "activity-assignee" when the latest approval record
						// has an assignee and the activity name alone otherwise. It is empty when
						// no reject node exists, and then no node id is recorded.
						ApprovalRecordItem approvalRecordItem = getApprovalRecordItemByCache(taskDynObj, decisionValue);
						String decisionRejection = "";
						if (approvalRecordItem != null) {
							if (approvalRecordItem.getAssignee() != null) {
								// 显示审批节点和处理人
								decisionRejection = approvalRecordItem.getActivityName() + "-"
										+ approvalRecordItem.getAssignee();
							} else {
								decisionRejection = approvalRecordItem.getActivityName();
							}

							// 缓存当前选择的节点和决策项信息
							putCurNodeItemIdMap(id, approvalRecordItem.getActivityId());
						}
						object.set("decisionrejection", decisionRejection);
					}
				}
				return dynObjs;
			}
		};
		args.setListDataProvider(provider);
	}

	/**
	 * 从缓存中获取决策项对应的节点信息.
	 */
	private ApprovalRecordItem getApprovalRecordItemByCache(DynamicObject taskDynObj, String decisionValue) {
		// Results are cached per page under the key `assignid` + decision value, for example 100
		// and "agree" giving "100agree". Rows that share a decision value therefore trigger one
		// workflow lookup.
		String itemMapJson = this.getPageCache().get("approvalRecordItemMap");
		Map<String, String> approvalRecordItemMap = new HashMap(8);
		if (itemMapJson != null) {
			approvalRecordItemMap = JSON.parseObject(itemMapJson, Map.class);
		}
		String billId = taskDynObj.getString("billid");
		Long workFlowId = taskDynObj.getLong("assignid");
		String rejectNodesKey = workFlowId + decisionValue;
		if (!approvalRecordItemMap.containsKey(rejectNodesKey)) {
			// 可驳回的节点
			List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
			ApprovalRecordItem approvalRecordItem = null;
			if (!CollectionUtils.isEmpty(rejectNodeList)) {
				// Only the first reject node returned is used as the default target.
				WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
				String itemId = wfRejectNodesModel.getItemId();
				Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowApproveRecordHelper
						.getLatestApprovalRecordMap(billId);
				// The latest approval record for that node supplies the assignee. Without a
				// record, an item holding only the node id and name is built.
				approvalRecordItem = latestApprovalRecordMap.get(itemId);
				if (approvalRecordItem == null) {
					approvalRecordItem = new ApprovalRecordItem();
					approvalRecordItem.setActivityId(itemId);
					approvalRecordItem.setActivityName(wfRejectNodesModel.getName());
				}
			}
			// A missing node is stored as well, as serialized null, so the lookup is not repeated
			// and the method returns null for that key.
			String approvalRecordItemJson = JSON.toJSONString(approvalRecordItem);
			approvalRecordItemMap.put(rejectNodesKey, approvalRecordItemJson);
			this.getPageCache().put("approvalRecordItemMap", JSON.toJSONString(approvalRecordItemMap));
		}
		String approvalRecordItemJson = approvalRecordItemMap.get(rejectNodesKey);
		return JSON.parseObject(approvalRecordItemJson, ApprovalRecordItem.class);
	}

	/**
	 * 缓存当前选择的节点和决策项信息
	 */
	private void putCurNodeItemIdMap(Long curPkId, String nodeItemId) {
		// The whole map is read, changed and written back. A later put for the same row id
		// overwrites the earlier node, so the value from the last rendering wins.
		String curNodeItemIdJson = this.getPageCache().get("curNodeItemIdMap");
		Map<String, String> curNodeItemIdMap = new HashMap(8);
		if (curNodeItemIdJson != null) {
			curNodeItemIdMap = SerializationUtils.fromJsonString(curNodeItemIdJson, Map.class);
		}
		curNodeItemIdMap.put(String.valueOf(curPkId), nodeItemId);
		this.getPageCache().put("curNodeItemIdMap", SerializationUtils.toJsonString(curNodeItemIdMap));
	}

	/**
	 * An empty map is returned when the key is absent, so callers can read and put without null
	 * checks.
	 */
	private Map<String, String> getCachedStringMap(String cacheKey) {
		String json = this.getPageCache().get(cacheKey);
		if (json == null) {
			return new HashMap<>(8);
		}
		return SerializationUtils.fromJsonString(json, Map.class);
	}

	/**
	 * 获取当前选择的节点ID
	 */
	private String getCurNodeItemId(Long curPkId) {
		// This returns null when rendering never recorded a node for the id, for example when the
		// item has no reject node.
		String curNodeItemIdJson = this.getPageCache().get("curNodeItemIdMap");
		Map<String, String> curNodeItemIdMap = new HashMap(8);
		if (curNodeItemIdJson != null) {
			curNodeItemIdMap = SerializationUtils.fromJsonString(curNodeItemIdJson, Map.class);
		}
		return curNodeItemIdMap.get(String.valueOf(curPkId));
	}
}
