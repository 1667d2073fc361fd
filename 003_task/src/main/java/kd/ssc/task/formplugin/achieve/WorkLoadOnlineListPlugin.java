/*
 * Filter hooks for a workload list that keep bill type and task type choices within the selected
 * shared service center. A search by sscid.id removes billtypeid.id and tasktype.id conditions.
 * Lookups and column filters for those two fields are restricted to the center read from the
 * selected main organization or from the sscid.name common filter. Closing callbacks are only
 * passed to the base class, and the filter container keeps its non-new style.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.List;
import java.util.Map;

import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class WorkLoadOnlineListPlugin extends AbstractListPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Adds nothing beyond the base class behaviour.
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if(currentCommonFilter!=null){
            // Only the first FieldName of the current common filter is checked.
            String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
            if("sscid.id".equals(curFieldName)){
                List filterValues = args.getFilterValues().get("customfilter");
                // Both removals work in place on the same custom filter list, dropping bill type
                // and task type conditions so a search by center carries neither.
                filterValues.removeIf(t->((List)((Map)t).get("FieldName")).get(0).equals("billtypeid.id"));

                filterValues.removeIf(t->((List)((Map)t).get("FieldName")).get(0).equals("tasktype.id"));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        IListView listView = ((IListView)this.getView());
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // The first selected main organization is the center. When it is null, neither lookup gets
        // a condition.
        Long sscId = sscIds.get(0);
        if(sscId!=null){
            switch (args.getFieldName()){
                case "billtypeid.id":
                    args.addCustomQFilter(new QFilter("ssccenter.id","=",sscId));
                    // Bill types must also belong to the center and carry effective equal to the
                    // string "1".
                    args.addCustomQFilter(new QFilter("effective","=","1"));
                    break;
                // Task types are matched on orgfield rather than ssccenter; any other field name
                // falls through with no condition.
                case "tasktype.id":
                    args.addCustomQFilter(new QFilter("orgfield.id","=",sscId));
                    break;
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if ("tasktype.name".equals(args.getFieldName())) {
            FilterColumnSetFilterEvent args2 = (FilterColumnSetFilterEvent) args;
            List<Object> sscids = args2.getCommonFilterValue("sscid.name");
            // The sscid.name value must be numeric text, parsed as a Long. For example, "123"
            // gives orgfield.id = 123.
            String ss = sscids.get(0).toString();//当前选择的共享中心编号
            args.addCustomQFilter(new QFilter("orgfield.id", "=", Long.valueOf(ss)));
        }else if("billtypeid.name".equals(args.getFieldName())){
            FilterColumnSetFilterEvent args2 = (FilterColumnSetFilterEvent) args;
            List<Object> sscids = args2.getCommonFilterValue("sscid.name");
            String ss = sscids.get(0).toString();//当前选择的共享中心编号
            // Same parsing as above, applied to ssccenter.id for bill type column filters.
            args.addCustomQFilter(new QFilter("ssccenter.id", "=", Long.valueOf(ss)));
        }
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }
}
