/*
 * Popup for editing a text field's properties. The opener passes fieldValue as a JSON string. Each
 * property name that is the first element of an entry in BillManageConstant.FIELD_PROPERTIES is
 * copied from that JSON into the model when the form opens, and copied back from the data entity
 * into the JSON on confirm. Keys outside that list stay in the object that is returned to the
 * parent.
 */
package kd.ssc.task.formplugin.workbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.ssc.workbill.constant.BillManageConstant;

public class TextFieldPopFormPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize()
    {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();
        String fieldJson = (String) param.getCustomParam("fieldValue");
        // Without JSON the form keeps its defaults.
        if (StringUtils.isEmpty(fieldJson)) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(fieldJson);
        for (String[] properties: BillManageConstant.FIELD_PROPERTIES){
            model.setValue(properties[0], jsonObject.get(properties[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key){
            case (BTN_OK): {
                this.returnData();
                break;
            }
        }
    }

    private void returnData() {
        // checkFieldProperties returns true on error, so the form stays open and nothing is
        // returned.
        if (this.checkFieldProperties())
            return;

        IDataModel model = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();
        String fieldJson = (String) param.getCustomParam("fieldValue");
        // The JSON is parsed again rather than reused from opening, and starts empty when none was
        // passed.
        JSONObject jsonObject = StringUtils.isEmpty(fieldJson)? new JSONObject(): JSON.parseObject(fieldJson);
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity();
        for (String[] properties: BillManageConstant.FIELD_PROPERTIES){
            jsonObject.put(properties[0], dataEntity.get(properties[0]));
        }

        this.getView().returnDataToParent(jsonObject);
        this.getView().close();
    }

    private boolean checkFieldProperties(){
        boolean bError = false;
        int maxLength = getModel().getDataEntity().getInt("maxLength");
        // A maxLength below 1, for example 0, is rejected with an error and marks the check as
        // failed.
        if (maxLength < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("“长度”不在范围内[1~2000]，请重新输入。",
                    "WorkBillDefineFormPlugin_11", "ssc-task-formplugin"));
            bError = true;
        }

        return bError;
    }


}
