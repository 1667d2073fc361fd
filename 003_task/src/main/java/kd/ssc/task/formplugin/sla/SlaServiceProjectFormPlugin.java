/*
 * Supports the service project form: a new project's number is prefilled from its group, and two
 * lookups are narrowed before they open. The business bill lookup shows only records whose
 * ssccenter equals the project's create org, and it is cancelled while no create org is set. The
 * group lookup lists only leaf groups.
 */
package kd.ssc.task.formplugin.sla;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 *服务项目
 */

public class SlaServiceProjectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void initialize() {
        super.initialize();
    }
    /**
     * 监听事件注册
     */
    @Override
    public void registerListener(EventObject evt)
    {
        MulBasedataEdit bizBill = this.getControl("bizbill");
        // bizbill is a multi-select field, but its lookup is handled by the same beforeF7Select as
        // the single group field.
        bizBill.addBeforeF7SelectListener(this);

        BasedataEdit serviceCla = this.getControl("group");
        serviceCla.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Object group = model.getValue("group");
        // Without a group the number is left as it was. With group number 01 the number starts as
        // 01. and the user appends the rest.
        if(group != null){
            String preNumber = ((DynamicObject)group).getString("number");
            model.setValue("number", preNumber.concat("."));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        BasedataEdit edit = (BasedataEdit)e.getSource();
        String fieldName = edit.getKey();
        if (StringUtils.equals(fieldName, "bizbill")){
            addBizbillFilter(model, e);
        }else if (StringUtils.equals(fieldName, "group")){//服务分类
            addServiceClaFilter(e);
        }
    }

    /**
     * 业务单据过滤
     * 所属共享中心=创建组织
     */
    private void addBizbillFilter(IDataModel model, BeforeF7SelectEvent e) {
        Object createOrg = model.getValue("createorg");
        // With no create org there is no center to match, so the lookup is cancelled.
        if (createOrg == null){
            e.setCancel(true);
            return;
        }
        // The org's primary key is compared directly with each bill's ssccenter field.
        Object orgId = ((DynamicObject)createOrg).getPkValue();
        QFilter addFilter = new QFilter("ssccenter", "=", orgId);
        List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFilter);
    }

    /**
     * 服务分类 叶子节点
     */
    private void addServiceClaFilter(BeforeF7SelectEvent e) {
        // The leaf condition keeps parent groups out of the lookup, so only bottom-level groups
        // can be chosen there.
        QFilter addFilter = new QFilter("isleaf", "=", '1');
        List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFilter);
    }
}
