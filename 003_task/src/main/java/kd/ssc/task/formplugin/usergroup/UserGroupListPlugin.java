/*
 * Keeps the page cache's "sscid" entry in step with the list's "useorg.id" common filter, so other
 * handlers on the page can read the chosen organization id.
 */
package kd.ssc.task.formplugin.usergroup;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

public class UserGroupListPlugin extends TaskAbstractListPlugin {

	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		String ssc = (String) this.getPageCache().get("sscid");
		// The filter's default is cached only while no id is stored yet; if the filter has no
		// default values the method returns and "sscid" stays unset.
		if(ssc==null){
			for(FilterColumn filCol:args.getCommonFilterColumns()){
				if("useorg.id" .equals(filCol.getFieldName())){
					List<Object> ssccenters = filCol.getDefaultValues();
					if(ssccenters.size()==0){
						return;
					}
					this.getPageCache().put("sscid", (String) ssccenters.get(0));
				}
			}
		}
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// The current filter holds field names under "FieldName" and values under "Value";
			// only the first pair is checked, and when it is useorg.id its value is stored as a
			// string, replacing any earlier id.
			List<Object> org = currentCommonFilter.get("FieldName");
			if ("useorg.id".equals(org.get(0))) {
				this.getPageCache().put("sscid",
						String.valueOf(currentCommonFilter.get("Value").get(0)));
			}
		}
	}
}
