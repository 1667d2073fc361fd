/*
 * Edits the list of operations of one bill type in the "entryentity" grid. initialize registers
 * the button listener of the operationnumber field and calls getParam, so billtypeid and entityKey
 * are set before data is created. afterCreateNewData fills the grid from task_operationbase rows
 * with a matching billtypeid, or adds one empty row that carries the bill type id. The field
 * button opens the task_operationlist picker modally for entityKey, and closedCallBack writes the
 * picked operation back. afterAddRow stamps the bill type id on new entryentity rows.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class OperationDefinitionPlugin extends AbstractBillPlugIn implements ClickListener {
	/**
	 * Instance fields hold the bill type and entity of this form only, set from its own show
	 * parameters.
	 */
	private int billtypeid;
	private String entityKey = null;

	@Override
	public void initialize() {
		super.initialize();

		TextEdit edit = getControl("operationnumber");
		edit.addButtonClickListener(this);
		getParam();
	}

	private void getParam() {
		if (getView().getFormShowParameter().getCustomParam("billtypeid") != null) {
			// The parameter must be an Integer, or the cast fails.
			billtypeid = (int) getView().getFormShowParameter().getCustomParam("billtypeid");
		} else {
			// Without parameters the form falls back to bill type id 1 and to the task_billtype
			// entity.
			billtypeid = 1;
		}

		if (getView().getFormShowParameter().getCustomParam("entityKey") != null) {
			entityKey = (String) getView().getFormShowParameter().getCustomParam("entityKey");
		} else {
			entityKey = "task_billtype";
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase("operationnumber")) {
			getBilloperation();
		}
	}

	private void getBilloperation() {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("formId", "task_operationlist");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The literal text "null", in any case, means no entity is bound. A missing parameter
		// never reaches this branch, because getParam substitutes task_billtype.
		if (entityKey.equalsIgnoreCase("null")) {
			getView().showMessage(ResManager.loadKDString("此单据不存在实体,请手工录入", "OperationDefinitionPlugin_0", "ssc-task-formplugin", new Object[0]));
		} else {
			showParameter.setCustomParam("entityKey", entityKey);
			// The action id "operationnumber" is what closedCallBack matches to take the picker's
			// result.
			CloseCallBack closeCallBack = new CloseCallBack(this, "operationnumber");
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("operationnumber".equalsIgnoreCase(e.getActionId())) {
			if (e.getReturnData() != null) {
				// The return data is cast to a list of maps read by the keys operationnumber and
				// operationname.
				Map<String, Object> ret = ((List<Map<String, Object>>) e.getReturnData()).get(0);
				// The first chosen operation is written into the current row of the entry grid.
				int i = this.getModel().getEntryCurrentRowIndex("entryentity");
				IDataModel model = this.getModel();
				model.setValue("operationnumber", ret.get("operationnumber"), i);
				model.setValue("operationname", ret.get("operationname"), i);
				model.setValue("billtypeid", String.valueOf(billtypeid), i);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection col = getData(billtypeid);
		if (col.size() != 0) {
			for (int i = 0; i < col.size(); i++) {
				// Each call appends one row. The entry collection is read again after the append,
				// so its index i is the row just added.
				dataModel.createNewEntryRow("entryentity");
				// The property at index 0 of the new row is given the stored entryid before the
				// other values are set.
				DynamicObjectCollection collection = (DynamicObjectCollection) dataModel.getDataEntity().get("entryentity");
				((DynamicObject) collection.get(i)).set(0, ((DynamicObject) col.get(i)).getItem("entryid"));
				dataModel.setValue("operationnumber", ((DynamicObject) col.get(i)).getItem("operationnumber"), i);
				dataModel.setValue("operationname", ((DynamicObject) col.get(i)).getItem("operationname"), i);
				dataModel.setValue("billtypeid", ((DynamicObject) col.get(i)).getItem("billtypeid"), i);
			}
		} else {
			// With no stored operations, the grid still gets one row, already tagged with the bill
			// type id.
			int rowindex = dataModel.createNewEntryRow("entryentity");
			dataModel.setValue("billtypeid", billtypeid, rowindex);
		}

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		// Only rows added to entryentity get the bill type id; rows of other entries are left
		// alone.
		if ("entryentity".equalsIgnoreCase(entryName)) {
			IDataModel model = this.getModel();
			model.setValue("billtypeid", String.valueOf(billtypeid), e.getInsertRow());
		}
	}

	/**
	 * 查询数据
	 * 
	 * @param param
	 *            单据类型id
	 */
	private DynamicObjectCollection getData(int param) {
		ORM orm = ORM.create();
		QFilter filter = new QFilter("billtypeid", "=", param);
		QFilter filters[] = { filter };
		// Matches rows whose billtypeid equals the parameter. The dataset is closed in finally
		// after the copy, so the returned collection stays usable.
		DataSet dataset = orm.queryDataSet("operation", "task_operationbase",
				"operationnumber,operationname,billtypeid,id,entryid", filters);
		try {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataset, "task_operation");
			return collection;
		} finally {
			dataset.close();
		}

	}

}
