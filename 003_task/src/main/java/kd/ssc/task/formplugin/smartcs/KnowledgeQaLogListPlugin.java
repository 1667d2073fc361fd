/*
 * Limits the entrance-type column's filter options to values that actually occur in
 * som_knowledge_qa_log under the list's other current filters, and copies the asker's name into
 * askusername for each page row. setFilter stores copies of the list filters in qFilters, and
 * listColumnCompareTypesSet later queries with those copies. The query therefore reflects the
 * filters from the last setFilter call, and it is unfiltered if none has run.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: 问答记录-智能客服应答不会提问记录、客服系统问答回复记录
 */
public class KnowledgeQaLogListPlugin extends AbstractListPlugin {

	/**
	 * Shared state written by setFilter and read by listColumnCompareTypesSet; it is cleared and
	 * rebuilt on each setFilter call.
	 */
	private final List<QFilter> qFilters = new ArrayList<>(8);

	public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
		//不使用新版过滤面板
		args.setNewFilter(false);
	}

	/**
	 * 处理提问者处理为空时的问题
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		for (DynamicObject object : e.getPageData()) {
			String askUserName = object.getString("askuser.name");
			// Rows whose asker name is empty keep whatever askusername was loaded.
			if (StringUtils.isNotEmpty(askUserName)) {
				object.set("askusername", askUserName);
			}
		}
	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		String listFieldKey = args.getListFieldKey();
		if ("entrancetype".equals(listFieldKey)) {
			String algo = "kd.ssc.task.formplugin.smartcs.KnowledgeQaLogListPlugin.listColumnCompareTypesSet#";
			try (DataSet distinct = QueryServiceHelper.queryDataSet(algo, "som_knowledge_qa_log",
					"entrancetype", qFilters.toArray(new QFilter[0]), null).distinct()) {
				Set<String> types = new HashSet<>();
				for (Row row : distinct) {
					types.add(row.getString("entrancetype"));
				}
				// A null option list is skipped; for example, if the distinct values are A and B,
				// an option C is removed.
				Optional.ofNullable(args.getComboItems()).ifPresent(items -> items.removeIf(v -> !types.contains(v.getValue())));
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		qFilters.clear();
		for (QFilter filter : filters) {
			qFilters.add(filter.copy());
		}
		// Dropping entrancetype conditions stops the column's own current choice from shrinking
		// its option list to that single value.
		qFilters.removeIf(q -> "entrancetype".equals(q.getProperty()));
	}
}
