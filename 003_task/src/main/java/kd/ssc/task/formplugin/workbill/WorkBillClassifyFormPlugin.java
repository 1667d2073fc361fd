/*
 * Limits what may be picked as a classification's parent. When the parent F7 selector opens, both
 * its tree and its list are filtered to enabled classifications in status C that no work bill
 * references by group, minus the classification being edited. The candidates come from one query
 * for classifications followed by one existence query per classification.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 如果当前树节点下没有共享工单，则添加末级可选。
 */
public class WorkBillClassifyFormPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener  {
    private static final String PARENT = "parent";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";
    private static final String CLASSIFY_ENTITY_NAME = "ssc_billmangerclassify";
    private static final String BILL_MANAGER_ENTITY_NAME = "ssc_billmanger";

    public WorkBillClassifyFormPlugin()
    {
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject evt)
    {
        // The form must contain a parent basedata field, whose F7 selector events are routed to
        // beforeF7Select on this plugin.
        BasedataEdit parent = (BasedataEdit)this.getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        BasedataEdit edit = (BasedataEdit)e.getSource();
        String fieldName = edit.getKey();
        // Any other field key is left unfiltered.
        if (StringUtils.equals(fieldName, "parent"))
        {
            this.addWorkBillClassifyFilter(e);
        }

    }

    /**
     * 添加工单分类过滤
     */
    private void addWorkBillClassifyFilter(BeforeF7SelectEvent e)
    {
        List<Long> variableIds = new ArrayList(16);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Candidates are classifications with enable set to 1 and status C. When the query finds
        // none, no filter is added, and the selector keeps its unfiltered contents.
        DynamicObjectCollection workBillClassifies = QueryServiceHelper.query("ssc_billmangerclassify", "id", new QFilter[]{enableFilter,statusFilter});
        if(!CollectionUtils.isEmpty(workBillClassifies)){
            for(DynamicObject classify:workBillClassifies){
                Long id = classify.getLong("id");
                QFilter groupFilter = new QFilter("group", "=", id);
                boolean beenRef = QueryServiceHelper.exists("ssc_billmanger",new QFilter[]{groupFilter});
                // A classification that holds work bills is excluded, since such a classification
                // may not gain child classifications.
                if(!beenRef){
                    variableIds.add(id);
                }
            }
            //过滤自己
            Long selfId = (Long) this.getModel().getValue("id");
            // Removing the current record keeps a classification from becoming its own parent. For
            // a new record the id may match no candidate, which leaves the list unchanged.
            variableIds.removeIf(i -> i.equals(selfId));
            //用于树形控件过滤
            QFilter treeAddFilter = new QFilter("id", "in", variableIds);
            List<QFilter> treeFilters = ((ListShowParameter) e.getFormShowParameter()).getTreeFilterParameter().getQFilters();
            treeFilters.add(treeAddFilter);
            //用于列表控件过滤
            QFilter addFilter = new QFilter("id", "in", variableIds);
            List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(addFilter);
        }
    }

}
