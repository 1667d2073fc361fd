/*
 * List plugin for image rescan records that sorts by number, limits rows to one shared-service
 * centre, and keeps the chosen centre id in the page cache under sscid. filterContainerInit fills
 * that entry from the centre filter's default or first option. filterContainerSearchClick updates
 * it when the user searches on useorg.id. setFilter takes sscid from the form's custom parameters,
 * not from the cache.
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

public class ImageRescanListPlugin extends TaskAbstractListPlugin implements ClickListener,IConfirmCallBack,ItemClickListener {

	@Override
	public void initialize() {
		super.initialize();
		BillList list = (BillList) this.getControl("billlistap");
		list.setOrderBy("number");
		addClickListeners("btnmodify");
		addClickListeners("btn_del");
	}

	/**
	 * 设置加载后过滤条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// When present, sscid must be numeric for Long.valueOf. The event's filter list is then
		// set to this single sscid filter.
		String sscid = (String) getView().getFormShowParameter().getCustomParam("sscid");
		if (sscid != null) {
			List<QFilter> qFilters = new ArrayList<QFilter>();
			QFilter filter = new QFilter("sscid", "=", Long.valueOf(sscid));
			qFilters.add(filter);
			e.setQFilters(qFilters);
		}
	}

	/**
	 * 过滤条件初始化
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 获取缓存中的cache
		String ssc = (String) this.getPageCache().get("sscid");
		// ssc为null,获取过滤条件中的原共享中心信息
		if (ssc == null) {
			List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
			// 遍历筛选初始条件找到共享中心
			for (FilterColumn filterColumn : list) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				// Matches any column whose field name contains useorg. A default value wins;
				// otherwise the first combo option is cached only when no sscid custom parameter
				// exists, and when one exists nothing is cached here.
				if (commonFilterColumn.getFieldName().contains("useorg")) {
					// 获取共享中心默认的值
					List<Object> defaultValues = commonFilterColumn.getDefaultValues();
					// 如果有默认值
					if (defaultValues.size() > 0) {
						String sscId = (String) defaultValues.get(0);
						// 将共享中心ID放入缓存
						this.getPageCache().put("sscid", sscId);
						return;
					}
					// 如果没有默认值，获取自定义参数
					String sscidCus = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
					// 如果自定义参数没有
					if (sscidCus == null) {
						List<ComboItem> comboItems = commonFilterColumn.getComboItems();
						// Requires at least one combo item, since get(0) runs without a size
						// check.
						ComboItem comboItem = comboItems.get(0);
						// 将第一个共享中心id放入缓存
						String sscId = (String) comboItem.getValue();
						this.getPageCache().put("sscid", sscId);
					}
					// 只处理第一个共享中心过滤条件
					return;
				}
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// Only the first field name of the current common filter is checked. A match on
			// useorg.id caches the first chosen value as text, so a value 123 is stored as "123".
			List<Object> objs = currentCommonFilter.get("FieldName");
			if ("useorg.id".equals(objs.get(0))) {
				getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));
			}
		}

	}

}
