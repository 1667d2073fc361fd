/*
 * Form plugin for a two-button dialog that hands the clicked button's key back to the caller and
 * then closes.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 返回所点击的 “确认”、“继续下一条”按钮标识并关闭界面
 */
public class TaskPassPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"ok", "okandnext"}); 
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        // 返回参数
        Map<String, Object> returnData = new HashMap<String, Object>();
        // The caller reads btnkey to tell "ok" from "okandnext"; these are the only two controls
        // registered for clicks.
        returnData.put("btnkey", key);
        // 返回标识，并关闭 
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
