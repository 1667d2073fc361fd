/*
 * Prepares a processing-opinion form for one task type and bill type, both taken from the show
 * parameters. On new data, createNewEntryData reads the matching task_dealopinions_child data and
 * creates one "dimensionentry" row per result row, filling each with its dimension and opinion. A
 * click on influencefactor looks up the bill bound to the bill type in task_taskbill. When that
 * bill's number and name are present, it opens the task_proptree form modally, and closedCallBack
 * writes the returned key and alias into the current row. The filling methods are protected, so
 * subclasses can call or replace them.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OpinionChildEditPlugin extends AbstractBillPlugIn implements ClickListener {

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin as the click listener of influencefactor, which routes clicks to
		// click below.
		addClickListeners("influencefactor");
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase("influencefactor")) {
			getBindBillTree();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel dataModel = this.getModel();
		createNewEntryData(dataModel);
	}

	protected void createNewEntryData(IDataModel dataModel) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String tasktype = (String) customParams.get("tasktype");
		String billtype = (String) customParams.get("billtype");
		DynamicObjectCollection entryInfo = getEntryInfo(tasktype, billtype);
		// An empty result creates no rows, so the grid stays empty.
		if (entryInfo.size() >= 1) {
			dataModel.batchCreateNewEntryRow("dimensionentry", entryInfo.size());
			initEntryDefaultData(dataModel, entryInfo, tasktype, billtype);
		}
	}

	/**
	 * 查询单据条件设置维度分录信息
	 */
	private DynamicObjectCollection getEntryInfo(String tasktype, String billtype) {

		ORM orm = ORM.create();
		QFilter tasktypeFilter = new QFilter("tasktype", "=", tasktype);
		QFilter billtypeFilter = new QFilter("billtype", "=", billtype);
		// Aliases flatten the entry fields, so each plain row can be read by entryid, distimsions
		// and dealopinion.
		String selectFields = "id,dimensionentry.id entryid,dimensionentry.distimsions distimsions,"
				+ "dimensionentry.dealopinion dealopinion,influencefactor";
		DataSet dataset = orm.queryDataSet("tk.CoefficientsChildEditPlugin.getEntryInfo", "task_dealopinions_child",
				selectFields, new QFilter[] { tasktypeFilter, billtypeFilter });
		try {
			// Both filters must match. Rows are returned as plain objects, and the dataset is
			// closed in finally after the copy.
			DynamicObjectCollection cc = orm.toPlainDynamicObjectCollection(dataset);
			return cc;
		} finally {
			dataset.close();
		}
	}

	/**
	 * 初始化默认数据
	 * 
	 * @param dataModel
	 * @param entryInfo
	 */
	protected void initEntryDefaultData(IDataModel dataModel, DynamicObjectCollection entryInfo, String tasktype, String billtype) {
		// Result row i fills grid row i, which exists because batchCreateNewEntryRow made
		// entryInfo.size() rows first. tasktype and billtype have no row index, so the same header
		// values are set again on each pass.
		for (int i = 0; i < entryInfo.size(); i++) {
			DynamicObject entryInfoOne = entryInfo.get(i);
			dataModel.setValue("tasktype", tasktype);
			dataModel.setValue("billtype", billtype);
			dataModel.setValue("distimsions", entryInfoOne.getString("distimsions"), i);
			dataModel.setValue("dealopinion", entryInfoOne.getString("dealopinion"), i);
		}
	}

	// 影响因子参数获取
	private void getBindBillTree() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String billtype = (String) customParams.get("billtype");
		// Only the first bound bill is used. With no matching task_taskbill row the list is empty,
		// and get(0) throws IndexOutOfBoundsException.
		ArrayList<HashMap> billInfo = getBillTypeBindBill(billtype);
		HashMap billnum = billInfo.get(0);
		String entityKey = (String) billnum.get("bindnumber");
		String entityName = (String) billnum.get("bindname");
		BillShowParameter showParameter = new BillShowParameter();
		// This form id is replaced by task_proptree before the form is shown; it remains only when
		// a message is shown instead.
		showParameter.setFormId("task_billtypeconditons");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// A null key, a single space or the text "null" counts as no bound bill.
		if (entityKey == null || entityKey.equalsIgnoreCase(" ") || entityKey.equalsIgnoreCase("null")) {
			getView().showMessage(ResManager.loadKDString("请先选择绑定单据！", "OpinionChildEditPlugin_0", "ssc-task-formplugin", new Object[0]));
		} else {
			if (entityName == null) {
				getView().showMessage(ResManager.loadKDString("请先录入名称！", "OpinionChildEditPlugin_1", "ssc-task-formplugin", new Object[0]));
			} else {
				showParameter.setFormId("task_proptree");
				showParameter.setCustomParam("entityKey", entityKey);
				showParameter.setCustomParam("entityName", entityName);
				CloseCallBack closeCallBack = null;
				// The action id "getBindBillTree" is what closedCallBack matches to apply the
				// returned data.
				closeCallBack = new CloseCallBack(this, "getBindBillTree");
				showParameter.setCloseCallBack(closeCallBack);
				getView().showForm(showParameter);
			}
		}
	}

	/***
	 * 获取单据类型绑定单据信息
	 * 
	 * @param billtype
	 */
	private ArrayList<HashMap> getBillTypeBindBill(String billtype) {
		// Each dataset row gets a fresh map; the initial map is replaced on the first row and is
		// never added.
		HashMap dataMap = new HashMap();
		ArrayList<HashMap> dataList = new ArrayList<HashMap>();
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "=", billtype);
		String selectFields = "id,bindbill.id bindid,bindbill.number bindnumber,bindbill.name bindname";
		DataSet dataset = orm.queryDataSet("tk.InputCoeficientsEditPlugin.getBillTypeBindBill", "task_taskbill",
				selectFields, new QFilter[] { filter });
		try {
			for (Row row : dataset) {
				dataMap = new HashMap();
				dataMap.put("bindid", row.getString("bindid"));
				dataMap.put("bindnumber", row.getString("bindnumber"));
				dataMap.put("bindname", row.getString("bindname"));
				dataList.add(dataMap);
			}
		} finally {
			dataset.close();
		}
		return dataList;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		IDataModel model = this.getModel();
		if ("getBindBillTree".equalsIgnoreCase(e.getActionId())) {
			if (e.getReturnData() != null) {
				// The returned data is cast to a single map. Its "key" value goes to
				// bindbillnumber and its "alias" value to distismens.
				Map<String, String> ret = (Map<String, String>) e.getReturnData();
				int i = this.getModel().getEntryCurrentRowIndex("entryentity");
				model.setValue("bindbillnumber", ret.get("key"), i);
				model.setValue("distismens", ret.get("alias"), i);
			}
		}
	}

}
