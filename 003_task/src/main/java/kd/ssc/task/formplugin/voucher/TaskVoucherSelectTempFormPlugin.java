/*
 * Lets a user pick one voucher template from a grid and hands it back to the form that opened this
 * one. Initialize registers the save button and caches the caller's custom parameters. After new
 * data is created, the grid is filled from a JSON list passed under "tempParam". On save, the bill
 * number, bill id and the chosen row's template id go back to the parent, and the form closes.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Descripition: 业务单据选择凭证模板插件
 */
public class TaskVoucherSelectTempFormPlugin extends AbstractFormPlugin {
    /**
     * Filled in initialize; initEntityValue and click both read it, so it must be set before
     * either runs.
     */
    private Map<String, Object> params;

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btnsave"});
        params=getFormShowParameter();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化单据体
        initEntityValue();
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnsave")) {
            //返回所选模板
            EntryGrid entryGrid=this.getControl("entryentity");
            int[] selectRows=entryGrid.getSelectRows();
            // With no row selected, a tip is shown and the form stays open.
            if(selectRows.length<=0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一条凭证模板。", "TaskVoucherSelectTempFormPlugin_0", "ssc-task-formplugin"));
                return;
            }
            // The returned template is taken from the first row in selectRows;
            // the check above only requires that at least one row is selected.
            int row=selectRows[0];
            DynamicObject entryentity= getModel().getEntryRowEntity("entryentity",row);
            Map<String,Object> retparams=new HashMap<>(8);
            retparams.put("billnumber",params.get("billnumber"));
            retparams.put("billid",params.get("billid"));
            retparams.put("tempid",entryentity.getLong("tempid"));
            // The parent receives three keys, with tempid read as a long from the chosen entry
            // row.
            this.getView().returnDataToParent(retparams);
            this.getView().close();
        }

    }
    private void initEntityValue(){
        Object contentJsonTag = params.get("tempParam");
        // When tempParam is absent or blank, the grid is left as created.
        if(StringUtils.isBlank(contentJsonTag)){
            return;
        }
        String contentStr = (String)contentJsonTag;
        // The JSON must be an array of objects, and each element becomes one entry row.
        List<Map<String,Object>> paramList = (List<Map<String,Object>>)SerializationUtils.fromJsonString(contentStr,List.class);
        IDataModel model = this.getModel();
        // Existing rows are cleared and exactly paramList.size() rows created, so index i matches
        // list order: two templates fill rows 0 and 1.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", paramList.size());
        int i = 0;
        for(Map<String,Object> map:paramList){
            model.setValue("number",map.get("number"),i);
            model.setValue("name",map.get("name"),i);
            model.setValue("booktype",map.get("booktype"),i);
            model.setValue("tempid",map.get("tempid"),i);
            i++;
        }
    }

    /**
     * Returns the caller's custom parameter map without copying it.
     */
    private Map<String, Object> getFormShowParameter(){
        //接收业务单据传过来的数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        return params;
    }



}
