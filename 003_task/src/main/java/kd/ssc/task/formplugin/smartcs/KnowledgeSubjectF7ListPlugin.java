/*
 * Sets the list's custom filters to a single condition, subject = "1", so the list shows only rows
 * carrying that value.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description 子范畴只提供问题知识过滤
 */
public class KnowledgeSubjectF7ListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("subject", "=", "1");
        filters.add(qFilter);
        e.setCustomQFilters(filters);
    }
}
