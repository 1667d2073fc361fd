/*
 * Handles the withdrawal bill form: during import it checks that the number and the name in the
 * current language are unique within the file, and when an existing bill is edited it locks number
 * and sscid. Saving copies createorg into sscid, the subscorerule lookup only offers rules whose
 * type matches "0" through ftlike, and copying a bill drops a score rule whose enable is "0".
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * 撤回单维护积分表单插件
 */
public class WithdrawalEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // 检查所选字段是否唯一
        JSONObject row = (JSONObject) e.getSourceData();
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"),e);
        // The name is multilingual JSON, so the value for the request's language is the one
        // checked.
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()),e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseData = this.getControl("subscorerule");// 评分规则
        // Registering this plugin as F7 listener routes subscorerule lookups into beforeF7Select.
        baseData.addBeforeF7SelectListener(this);
    }

    // 编辑状态下，编码和共享中心字段不可编辑
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取表单状态
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)) {
            // 若为编辑状态，设置不可编辑的字段
            getView().setEnable(Boolean.FALSE, new String[]{"number", "sscid"});
        }
    }

    // 设置逻辑组织
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        Object source = args.getSource();
        if (source instanceof Save) {
            Object createOrg = model.getValue("createorg");
            // Setting sscid before the save runs makes the saved bill carry sscid equal to
            // createorg.
            model.setValue("sscid", createOrg);
        }
    }

    // 评分规则：按类型过滤可选数据
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        if ("subscorerule".equals(baseData.getKey())) {
            QFilter typeFil = new QFilter("type", "ftlike", "0");
            ListShowParameter listShowParam = (ListShowParameter) e.getFormShowParameter();
            // setQFilters replaces the lookup's list filters with this single filter.
            listShowParam.getListFilterParameter().setQFilters(Collections.singletonList(typeFil));
        }
    }

    //复制单据时，若评分规则已禁用则清空
    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object subscorerule = model.getValue("subscorerule");
        if(Objects.isNull(subscorerule)) {
            return ;
        }
        DynamicObject subscoreruleDy = (DynamicObject) subscorerule;
        long id = subscoreruleDy.getLong("id");
        // The rule is reloaded from fircm_subscorerule so its current enable flag is read, not the
        // copied value.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fircm_subscorerule");
        String enable = dynamicObject.getString("enable");
        if("0".equals(enable)) {
            model.setValue("subscorerule", null);
        }
    }
}
