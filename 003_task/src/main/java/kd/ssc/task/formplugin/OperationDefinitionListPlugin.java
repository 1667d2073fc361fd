/*
 * Backs a picker that fills the "entitylist" grid with operations and returns the user's choices
 * to the form that opened it. afterCreateNewData chooses the source from the show parameters. When
 * an "operation" parameter is present, the operation entries of the task_billtype record with the
 * given "id" are loaded through getData; otherwise the operations come from MetadataUtil for the
 * given "entityKey". OK and a row double-click both send getCurrentSelector's result to the parent
 * and close; Cancel closes without data. The buttons respond only because initialize registers
 * this plugin as their listener.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.formplugin.util.MetadataUtil;

/**
 * 
 * 动作选择列表插件
 *
 */
public class OperationDefinitionListPlugin extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {

	@Override
	public void initialize() {
		Button btn = getView().getControl("btncancel");
		btn.addClickListener(this);
		btn = getView().getControl("btnok");
		btn.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are compared ignoring case; a click from any other control does nothing.
		if ("btnok".equalsIgnoreCase(c.getKey())) {
			// The parent receives null when no row is selected, so it must handle null as well as
			// a list.
			getView().returnDataToParent(getCurrentSelector());
			getView().close();
		} else if ("btncancel".equalsIgnoreCase(c.getKey())) {
			getView().close();
		}

	}

	@Override
	public void afterBindData(EventObject e) {

	}

	@Override
	public void entryRowClick(RowClickEvent e) {

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		int i;
		FormShowParameter paramter = getView().getFormShowParameter();
		if (paramter.getCustomParam("operation") != null) {
			// The "id" parameter is cast straight to int, so it must be an Integer whenever
			// "operation" is set.
			int id = (int) paramter.getCustomParam("id");
			DynamicObjectCollection col = getData(id);
			if (col.size() != 0) {
				// One grid row is created per query row first, so grid index i matches result
				// index i before any row is deleted.
				model.batchCreateNewEntryRow("entitylist", col.size());
				for (i = col.size() - 1; i >= 0; i--) {
					// Query rows without an operation name get no grid row.
					if (col.get(i).get("entryentityoperation.operationname") != null) {
						model.setValue("operationname",
								String.valueOf(col.get(i).get("entryentityoperation.operationname")), i);
						model.setValue("operationnumber",
								String.valueOf(col.get(i).get("entryentityoperation.operationnumber")), i);
						model.setValue("entryid", String.valueOf(col.get(i).get("entryentityoperation.id")), i);
					} else {
						// Deleting row i shifts the rows after it up. Those rows are already
						// filled because the loop walks backwards, so they stay in order.
						model.deleteEntryRow("entitylist", i);
					}
				}
			}
		} else {
			// In this branch entryid is never set, so selections made here return no entry id.
			List<ComboItem> comList = MetadataUtil.getEntityOperationList((String) paramter.getCustomParam("entityKey"));
			if (comList.size() != 0) {
				model.batchCreateNewEntryRow("entitylist", comList.size());
				i = 0;
				for (ComboItem comboItem : comList) {
					model.setValue("operationname", comboItem.getCaption() + "", i);
					model.setValue("operationnumber", comboItem.getValue(), i);
					i++;
				}
			}
		}
	}

	/**
	 * Builds one map per selected grid row, in selection order, with the keys operationnumber,
	 * operationname and entryid. Returns null instead of an empty list when nothing is selected.
	 */
	private List<Map<String, Object>> getCurrentSelector() {
		List<Map<String, Object>> returnData = new ArrayList<Map<String, Object>>();
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entitylist");
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			for (int i = 0; i < rows.length; i++) {
				Map<String, Object> ret = new HashMap<String, Object>();
				ret.put("operationnumber", this.getModel().getValue("operationnumber", rows[i]));
				ret.put("operationname", this.getModel().getValue("operationname", rows[i]));
				ret.put("entryid", this.getModel().getValue("entryid", rows[i]));
				returnData.add(ret);
			}
		} else {
			return null;
		}
		return returnData;
	}

	/**
	 * 查询数据
	 * 
	 * @param id
	 *            单据类型id
	 */
	private DynamicObjectCollection getData(int id) {
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "=", id);
		QFilter filters[] = { filter };
		// Entry fields are selected with their entryentityoperation prefix. The dataset is closed
		// in finally only after it has been copied into the collection, so the returned collection
		// stays readable.
		DataSet dataset = orm.queryDataSet("billtype", "task_billtype",
				"entryentityoperation.operationnumber,entryentityoperation.operationname,entryentityoperation.id",
				filters);
		try {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataset, "task_billtype");
			return collection;
		} finally {
			dataset.close();
		}

	}

	public void entryRowDoubleClick(RowClickEvent e) {
		getView().returnDataToParent(getCurrentSelector());
		getView().close();
	}

}
