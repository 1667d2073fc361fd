/*
 * List plugin for indicator reports. When the list is opened with an "sscId" parameter, that value
 * becomes the default for the org.id common filter. The data provider is wrapped so that each
 * fetched page gets an extra "nextauditor" text column, filled from
 * ViewFlowchartUtil.getNextAuditor by bill id. Clicking a hyperlink in that column opens the
 * workflow flowchart for the selected bill instead of the default link action.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;

/**
 * @description 指标填报，
 */
public class ReportListPlugin extends AbstractListPlugin {
	/**
	 * Names both the runtime column added to each row and the hyperlink field that
	 * billListHyperLinkClick reacts to.
	 */
	private static final String NEXT_AUDITOR = "nextauditor";
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The cast to CommonFilterColumn in the loop below requires every common filter column to
		// be of that type.
		String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
		// 作用于 当前组织视图
		if (StringUtils.isNotEmpty(sscId)) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			for (FilterColumn filterColumn : commonFilterColumns) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				if (commonFilterColumn.getFilterField().getFieldName().equals("org.id")) {
					commonFilterColumn.setDefaultValue(sscId);
				}
			}
		}
	}
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ListDataProvider(){
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Each page is fetched by the standard provider first; an empty page is returned
				// as is, so no lookup runs for it.
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()){
					return rows;
				}
				List<String> ids = new ArrayList<>();
				rows.forEach(v->ids.add(String.valueOf(v.getPkValue())));
				if (ids.size() > 0){
					setNextAuditor(rows,ids);
				}
				return rows;
			}
		});
	}

	/**
	 * Adds the property to the row type only when the first row's entity type lacks it, so
	 * repeated page loads do not add it twice. Ids are compared as strings of the primary key, and
	 * rows with no entry in the map get "" rather than null.
	 */
	private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
		if(!collection.get(0).getDataEntityType().getProperties().containsKey(NEXT_AUDITOR)){
			collection.getDynamicObjectType().addProperty(new DynamicSimpleProperty(NEXT_AUDITOR,String.class,null));
		}
		Map<String,String> nextAuditorMap = ViewFlowchartUtil.getNextAuditor(ids);
		collection.forEach(v->{
			String id = String.valueOf(v.getPkValue());
			v.set(NEXT_AUDITOR,nextAuditorMap.get(id)==null?"":nextAuditorMap.get(id));
		});
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if(NEXT_AUDITOR.equals(fieldName)){
			// Cancelling stops the default hyperlink action, leaving only the flowchart view.
			args.setCancel(true);
			ListSelectedRow selectedRowInfo = ((BillList)this.getControl("billlistap")).getCurrentSelectedRowInfo();
			// The primary key of the current row in "billlistap" is parsed as a Long, so it must
			// be numeric.
			Long billId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
			ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
			String pageId = listShowParameter.getPageId();
		    WorkflowServiceHelper.viewFlowchart(pageId, billId);
		}
	}
}
