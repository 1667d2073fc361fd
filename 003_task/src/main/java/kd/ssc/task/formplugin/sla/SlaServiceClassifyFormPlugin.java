/*
 * Handles the service classification form. When the parent-classification lookup opens, it is
 * restricted to classifications that have enable "1" and status "C" and that no service project
 * uses as its group. The same id list is added to both the lookup's tree filter and its list
 * filter. When the form closes and its parent is a list view, that list's tree is moved to the
 * root node and refreshed.
 */
package kd.ssc.task.formplugin.sla;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * sla服务分类FormPlugin插件
 *
 */
public class SlaServiceClassifyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    /**
     * 初始化.
     */
    @Override
    public void initialize ( ) {
        super.initialize();
    }

    /**
     * 注册事件.
     *
     * @param evt 事件
     */
    @Override
    public void registerListener ( EventObject evt ) {
    	BasedataEdit parent = (BasedataEdit)getControl("parent");
    	// Routes every opening of the parent lookup to beforeF7Select.
    	parent.addBeforeF7SelectListener(this);
    }

    /**
     * 关闭前事件.
     *
     * @param e 关闭事件
     */
    @Override
    public void beforeClosed ( BeforeClosedEvent e ) {
        IFormView parentView = this.getView().getParentView();
        // Only a list parent is refreshed; for any other parent view, closing does nothing here.
        if (parentView instanceof ListView) {
            ListView listView = (ListView) parentView;
            TreeListView treeListView = (TreeListView) listView.getTreeListView();
            // The root node is focused before the refresh so the tree reloads from the top.
            treeListView.focusRootNode();
            treeListView.refreshTreeView();
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    	BasedataEdit edit = (BasedataEdit) e.getSource();
		String fieldName = edit.getKey();
		// Only the parent-classification field is filtered.
		if(StringUtils.equals(fieldName, "parent")) {// 上级分类
			this.addServiceClaFilter(e);
		}
	}
    
    // 上级分类只能选择未被服务项目引用的分类
    private void addServiceClaFilter(BeforeF7SelectEvent e) {
    	List<Long> valuebleIds = new ArrayList<>(16);
    	QFilter qFilter1 = new QFilter("enable", "=", "1"); //启用
   	 	QFilter qFilter2 = new QFilter("status", "=", "C"); //已审核
    	// Candidates are classifications with enable "1" and status "C"; only their ids are read.
    	DynamicObjectCollection classifies = QueryServiceHelper.query("sla_serviceclassify", "id", new QFilter[] {qFilter1,qFilter2});
    	// If no candidate exists, no filter is added at all.
    	if (!CollectionUtils.isEmpty(classifies)) {
    		for (DynamicObject classify : classifies) {
    			Long id = classify.getLong("id");
				// One exists query runs per candidate, so a classification that any service
				// project names as its group is left out.
				boolean beenRef = QueryServiceHelper.exists(
						"sla_serviceproject", 
						new QFilter[] {new QFilter("group", "=", id)});
				if (!beenRef) {
					valuebleIds.add(id);
				}
			}
    		
    		// The same id list goes to both the tree and the list filters, so the tree and the
    		// list offer the same classifications.
    		QFilter treeAddFiter = new QFilter("id", "in", valuebleIds);
    		List<QFilter> treeQFilters = ((ListShowParameter) e.getFormShowParameter()).getTreeFilterParameter().getQFilters();
            treeQFilters.add(treeAddFiter);
    		
    		QFilter addFilter = new QFilter("id", "in", valuebleIds);
            List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(addFilter);
    	}
    }
}
