/*
 * List plugin for the task level list. It sorts the list by priority and remembers the chosen
 * shared service center under sscid in the page cache. That value first comes from the default of
 * the useorg.id common filter when the list starts, then from each search on that filter.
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

public class TaskLevelListPlugin extends TaskAbstractListPlugin implements ClickListener {

    @Override
    public void initialize() {
        // Registers item clicks for the toolbar and sets priority ordering before the base
        // initialization runs.
        addItemClickListeners(new String[] {"toolbarap"});
        BillList list = (BillList)this.getControl("billlistap");
        list.setOrderBy("priority");
        super.initialize();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        String ssc = (String)this.getPageCache().get("sscid");
        // The default is taken only when nothing is cached yet, so a value stored earlier is kept.
        if (ssc == null) {
            for (FilterColumn filCol : args.getCommonFilterColumns()) {
                if ("useorg.id".equals(filCol.getFieldName())) {
                    List<Object> ssccenters = filCol.getDefaultValues();
                    // With no default value the method returns at once and leaves sscid unset.
                    if (ssccenters.size() == 0) {
                        return;
                    }
                    // Only the first default value is cached, cast to String.
                    this.getPageCache().put("sscid", (String)ssccenters.get(0));
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);
        // 查询时缓存当前选择的共享中心
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // The current common filter holds parallel lists under FieldName and Value. Only when the
        // first field is useorg.id is its first value cached, as text via String.valueOf.
        if (currentCommonFilter != null && "useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            this.getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));
        }

    }

}
