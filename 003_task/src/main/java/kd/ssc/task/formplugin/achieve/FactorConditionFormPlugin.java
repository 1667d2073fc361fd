/*
 * Runs a dialog for editing a filter condition over the entity named by the custom parameter
 * entityNumber. Before binding, the filter grid gets that entity's filterable columns; after
 * binding, a condition passed as conditionJson is restored into the grid, so the columns are in
 * place before the values. When btnok is clicked, the grid's condition is built into a filter
 * string and returned to the parent along with the condition as JSON, and then the dialog closes.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FactorConditionFormPlugin  extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Only btnok gets a click listener, so click below reacts to that button.
		this.addClickListeners("btnok");
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		
		FormShowParameter parameter=(FormShowParameter)this.getView().getFormShowParameter();
		
		String entityNumber=(String)parameter.getCustomParam("entityNumber");
		MainEntityType entityType=EntityMetadataCache.getDataEntityType(entityNumber);
		EntityTypeUtil entityTypeUtil=new EntityTypeUtil();
		List<Map<String,Object>> filterColumns=entityTypeUtil.getFilterColumns(entityType);
		
		FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
	    filterGrid.setEntityNumber(entityType.getName());
	    filterGrid.setFilterColumns(filterColumns);
	    
	}
	
	@Override
	public void afterBindData(EventObject e) {
		 FormShowParameter paramter=(FormShowParameter)this.getView().getFormShowParameter();
		 String  conditionJson =(String)paramter.getCustomParam("conditionJson");
		 // An empty or absent conditionJson leaves the grid blank.
		 if(StringUtils.isNotEmpty(conditionJson)){
			 FilterCondition billfilterCondition=(FilterCondition) SerializationUtils.fromJsonString(conditionJson,FilterCondition.class);
			 FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
			 filterGrid.SetValue(billfilterCondition);
		 }
	}
	
	@Override
	public void click(EventObject evt) {
		 Control control = (Control)evt.getSource();
		 String key =control.getKey();
		if("btnok".equals(key)){
			FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
		    FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		    
		    MainEntityType dataType=EntityMetadataCache.getDataEntityType((String)this.getView().getFormShowParameter().getCustomParam("entityNumber"));
		    FilterBuilder filterBuilder=new FilterBuilder(dataType, filterCondition,false);
			filterBuilder.buildFilter(false);
			// The built filter string goes back as desc and the serialized condition as
			// conditionJson, the same key afterBindData reads, so reopening the dialog with that
			// value restores the grid.
			String billparamfiler =filterBuilder.getFilterObject().getFilter();
			
			Map<String,Object> returnData=new HashMap<String,Object>(2);
			returnData.put("desc", billparamfiler);
			returnData.put("conditionJson", SerializationUtils.toJsonString(filterCondition));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}
}
