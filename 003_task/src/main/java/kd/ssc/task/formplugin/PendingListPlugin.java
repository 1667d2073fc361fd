/*
 * Customizes a task list by sorting rows on number, listening for clicks on the modify and delete
 * buttons, and handling the shared-center filter. When the form is opened with custom parameter
 * sscid, setFilter limits the list to that center. filterContainerInit and
 * filterContainerSearchClick maintain a page-cache entry sscid. It is seeded from the useorg
 * common filter and overwritten whenever a search is run on useorg.id.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

/**
 * 自定义的任务列表插件，主要用于屏蔽原系统插件过滤条件
 */
public class PendingListPlugin extends TaskAbstractListPlugin implements ClickListener, IConfirmCallBack,
        ItemClickListener {


    @Override
    public void initialize() {
        super.initialize();
        // The list grid is ordered by its number field.
        BillList list = this.getControl("billlistap");
        list.setOrderBy("number");
        this.addClickListeners("btnmodify");
        this.addClickListeners("btn_del");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //页面传入了共享中心时，只按该共享中心过滤
        String sscid = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
        // The parameter must be a numeric string, or Long.valueOf throws NumberFormatException.
        // The event's filter list is then set to a new list holding only this condition.
        if (sscid != null) {
            List<QFilter> qFilters = new ArrayList<>();

            QFilter filter = new QFilter("sscid", "=", Long.valueOf(sscid));
            qFilters.add(filter);
            e.setQFilters(qFilters);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String ssc = (String) this.getPageCache().get("sscid");
        //缓存中还没有共享中心时，从常用过滤的使用组织字段取值放到缓存中
        if (ssc == null) {
            List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                if (commonFilterColumn.getFieldName().contains("useorg")) {
                    List<Object> list = commonFilterColumn.getDefaultValues();
                    if (list.size() > 0) {
                        String sscId = (String) list.get(0);
                        this.getPageCache().put("sscid", sscId);
                    } else {
                        String sscidCus = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
                        if(sscidCus==null){
                            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                            ComboItem comboItem = comboItems.get(0);
                            String sscId = (String) comboItem.getValue();
                            this.getPageCache().put("sscid", sscId);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        // The current common filter keeps parallel lists under FieldName and Value. The first
        // value is cached only when the first field is useorg.id, converted with String.valueOf,
        // so 100 becomes "100".
        if (currentCommonFilter != null && "useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            this.getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));
        }
    }


}
