/*
 * Sets up the check-point list so that the most recently modified rows come first. It also
 * remembers the selected shared-service center id in the page cache under sscid, taken first from
 * the usable-org filter's default value and later from whatever value that filter is searched
 * with.
 */
package kd.ssc.task.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

/**
 * <p>稽核要点列表插件</p>
 *
 */

public class CheckPointListPlugin extends TaskAbstractListPlugin implements ClickListener {

	@Override
	public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        list.setOrderBy("modifytime desc");
    }
	
	/**
     * 处理公共过滤初始化
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        String ssc = getPageCache().get("sscid");
        // The default is cached only when nothing is cached yet, so a value stored by an earlier
        // init or search is kept.
        if (ssc == null) {
            for (final FilterColumn filCol : args.getCommonFilterColumns()) {
                if ("useorg.id".equals(filCol.getFieldName())) {// 可使用机构;
                    final List<Object> ssccenters = filCol.getDefaultValues();
                    // With no default org there is nothing to remember, so the method returns
                    // without caching anything.
                    if (ssccenters.size() == 0) {
                        return;
                    }
                    getPageCache().put("sscid", (String) ssccenters.get(0));
                }
            }
        }
    }
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 处理共享中心过滤查询
        final Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // Only the first field name of the current common filter is checked. When it is the
            // usable-org field, its first value is cached as a string, replacing any earlier
            // sscid.
            if ("useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {// 可使用机构
                getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));

            }
        }
    }

}
