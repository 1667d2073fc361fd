/*
 * List plugin for task_recordexcept records: it sorts by createtime descending, presets the
 * createtime common filter, and on tblviewstack shows the exceptstack_tag text of one selected row
 * in a detail dialog.
 */
package kd.ssc.task.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * @ClassName: RecordExceptionListPlugin.java
 *
 * @Description: 记录异常列表插件
 *
 */
public class RecordExceptionListPlugin extends AbstractListPlugin {

	/**
	 * 设定查询默认排序条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Descending createtime puts the newest exception records first.
		e.setOrderBy("createtime desc");
	}
	
	/**
	 * 菜单栏按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("tblviewstack".equalsIgnoreCase(itemKey)) {
			// The stack text lives in field exceptstack_tag and is shown with the given dialog
			// title.
			this.openDetialDialog("exceptstack_tag", ResManager.loadKDString("\u5f02\u5e38\u5806\u6808","RecordExceptionListPlugin_0","ssc-task-formplugin"));
		}
	}
	
	/**
	 * 设置普通过滤条件默认值
	 * 
	 * @param contInitEvent
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
		super.filterContainerInit(contInitEvent);
		List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilters) {
			// The cast expects every common filter column to be a CommonFilterColumn.
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Only the createtime filter gets a preset; other common filters keep their defaults.
			if ("createtime".equalsIgnoreCase(fieldName)) {
				// 设置默认值
				filterColumn.setDefaultValue("63");
			}
		}
	}

	private void openDetialDialog(String field, String tip) {

		// The selection comes from the list grid billlistap.
		ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
		// Exactly one row must be selected: zero rows or more than one show a tip and stop.
		if (selectedRows == null || selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "RecordExceptionListPlugin_1", "ssc-task-formplugin"));
			return;
		}
		if (selectedRows != null && selectedRows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002", "RecordExceptionListPlugin_2", "ssc-task-formplugin"));
			return;
		}
		Object id = selectedRows.get(0).getPrimaryKeyValue();
		// Loads only the requested field of the selected record and passes its text to the detail
		// dialog.
		DynamicObject recordExcept = BusinessDataServiceHelper.loadSingle(id, "task_recordexcept", field);
		String msgcontent = recordExcept.getString(field);
		RecordExceptionUtil.openShowDetailDialog(this.getView(), tip, msgcontent);
	}
}
