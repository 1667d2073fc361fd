/*
 * Copies the task creation time into createtime when the save item is clicked, and limits the
 * matchrule lookup to rules of the form's shared-service center. registerListener hooks both
 * handlers.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * Title:生成日期绑定 插件
 * </p>
 */
public class TaskCreatetimeBindFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private final static String TOOLBARKEY = "tbmain";// 工具栏主键
    private final static String SAVEBARKEY  = "bar_save";// 保存

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations neither beforeItemClick nor beforeF7Select below is called.
        this.addItemClickListeners(TOOLBARKEY);
        BasedataEdit rule = this.getControl("matchrule");
        rule.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before the save item acts, so createtime set here is part of the save. A null
        // taskcreatetime leaves createtime unchanged.
        if (StringUtils.equals(SAVEBARKEY, evt.getItemKey())) {
            IDataModel model = getModel();
            Date taskCreateTime = (Date)model.getValue("taskcreatetime");
            if (taskCreateTime!=null){
                model.setValue("createtime",model.getValue("taskcreatetime"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((BasedataEdit)e.getSource()).getKey();
        if ("matchrule".equals(key)) {
            addMatchRuleFilter(e);
        }
    }
    /**
     * 派工规则增加过滤条件
     */
    private void addMatchRuleFilter(BeforeF7SelectEvent e) {
        // No filter is added when sscid is empty, has no primary key, or its key parses to 0. The
        // key is parsed from its string form, so a non-numeric key throws NumberFormatException.
        Object ssc = this.getModel().getValue("sscid");
        if (ssc==null) {
            return;
        }
        Object sscId = ((DynamicObject)ssc).getPkValue();
        if (sscId==null||Long.parseLong(sscId + "")==0){
            return;
        }
        // Adding to the lookup's own list filters restricts its rows to ssccenter equal to the
        // selected center id.
        List<QFilter>  qFilters= ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("ssccenter","=",sscId));
    }

}
