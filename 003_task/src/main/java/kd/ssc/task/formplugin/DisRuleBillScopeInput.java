/*
 * Form plugin for a dialog that edits one bill-scope entry. When opened with a "billscopeedimap"
 * custom parameter, it fills the bill type, filter condition and remark from that map and keeps
 * the row index in the page cache. On OK it checks that a bill type is chosen, returns the values
 * to the parent view as a string map and closes. Cancel only closes.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 配置规则动态表单获取值
 */
public class DisRuleBillScopeInput extends AbstractFormPlugin {

    @Override
    public void initialize() {
        // Registering the toolbar lets clicks on its items reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object editMap = this.getView().getFormShowParameter().getCustomParam("billscopeedimap");
        Map<String,String> paramMap = (Map) editMap;
        if (editMap != null) {
            // The map must hold billtype as a numeric id string, since Long.valueOf rejects null
            // or non-numeric text.
            this.getModel().setValue("billtype", Long.valueOf(paramMap.get("billtype")));
            this.getModel().setValue("filtercondition", paramMap.get("filterrule"));
            this.getModel().setValue("fremark", paramMap.get("fremark"));
            // Cached so that itemClick can later put it in the returned map.
            this.getPageCache().put("rowindex", paramMap.get("rowindex"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btnok")) {
            Map<String, String> ruleInputMap = new HashMap<String, String>();
            String billType = this.getModel().getValue("billtype") == null ? "" : ((DynamicObject) this.getModel().getValue("billtype")).getString("id");// 业务单据
            String filterConStr = this.getModel().getValue("filtercondition") == null ? "" : this.getModel().getValue("filtercondition").toString();// 条件组合
            String remark = this.getModel().getValue("fremark") == null ? "" : this.getModel().getValue("fremark").toString();// 备注信息
            // Unset fields were already turned into empty strings, so the returned map never holds
            // null values.
            if (!validateInput()) {
                return;
            }
            ruleInputMap.put("billtype", billType);
            ruleInputMap.put("filterrule", filterConStr);
            ruleInputMap.put("fremark", remark);
            String rowindex = this.getPageCache().get("rowindex");
            // Without the edit map, no row index is cached and only three keys go back.
            if (rowindex != null) {
                ruleInputMap.put("rowindex", rowindex);
            }
            this.getView().returnDataToParent(ruleInputMap);
            this.getView().close();
        } else if (itemKey.equals("btncancel")) {
            this.getView().close();
        }
    }

    private boolean validateInput() {
        String billType = this.getModel().getValue("billtype") == null ? "" : ((DynamicObject) this.getModel().getValue("billtype")).getString("id");// 业务单据
        // An empty id means no bill type is selected; the tip is shown and the dialog stays open.
        if (billType.equals("")) {
            this.getView().showTipNotification(ResManager.loadKDString("业务单据不能为空！", "DisRuleBillScopeInput_0", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
