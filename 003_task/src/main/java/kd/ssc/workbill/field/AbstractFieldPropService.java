/*
 * Template for the per-field-type property dialogs of the work-bill designer. A subclass supplies
 * the field type, the dialog form and the JSON-to-text rendering. The base class opens the dialog
 * with the current sub-entry row's property JSON, then turns the value the dialog returns first
 * into JSON and then into display text. The caller opens the dialog with showFieldPropChooseView
 * and, when the close callback fires, passes the returned data to getFieldProperty and
 * getFieldPropertyJSON.
 */
package kd.ssc.workbill.field;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 工单字段“属性”的设置：每种字段类型一个实现，负责打开属性弹窗、把弹窗返回值转成属性描述文本
 * （显示在字段分录的 fieldproperty 列）和属性 JSON（存于 fieldpropertyjson_tag）。
 * 弹窗以字段分录当前行的属性 JSON（customParam "fieldValue"）打开，关闭回调的标识为 getCallBackKey()，
 * 设计器按该标识找回本服务。
 */
public abstract class AbstractFieldPropService {

    protected static final String KEY_ENTRY = "entryentity";
    protected static final String KEY_SUBENTRY = "subentryentity";
    protected static final String KEY_PROPERTY_JSON = "fieldpropertyjson_tag";

    /**
     * 本服务处理的字段类型，如 "Text"。
     */
    public abstract String getFieldType();

    /**
     * 属性弹窗的表单标识。
     */
    public abstract String getPopFormId();

    /**
     * 弹窗关闭回调的标识，各字段类型互不相同。
     */
    public String getCallBackKey() {
        // Example: type Text gives fieldprop_Text, so keys are distinct only as long as field
        // types are.
        return "fieldprop_" + getFieldType();
    }

    /**
     * 打开属性弹窗，关闭时回调 pluginName 指定的插件。
     */
    public void showFieldPropChooseView(IFormView view, IDataModel model, String pluginName) {
        // Both current row indexes are needed because the JSON cell sits in the current sub-entry
        // row under the current parent entry row.
        int parentIndex = model.getEntryCurrentRowIndex(KEY_ENTRY);
        int subIndex = model.getEntryCurrentRowIndex(KEY_SUBENTRY);
        Object json = model.getValue(KEY_PROPERTY_JSON, subIndex, parentIndex);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getPopFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null cell is sent as an empty string, so the dialog always receives a string
        // parameter.
        parameter.setCustomParam("fieldValue", json == null ? "" : json.toString());
        parameter.setCloseCallBack(new CloseCallBack(pluginName, getCallBackKey()));
        view.showForm(parameter);
    }

    /**
     * 弹窗返回值 → 属性描述文本。
     */
    public String getFieldProperty(Object retData) {
        // Going through getFieldPropertyJSON first means a subclass only has to parse JSON text,
        // whatever object the dialog returned.
        return convertJSONToFieldProperty(getFieldPropertyJSON(retData));
    }

    /**
     * 弹窗返回值 → 属性 JSON。返回值本身是 JSON 文本时原样返回。
     */
    public String getFieldPropertyJSON(Object retData) {
        if (retData == null) {
            return "";
        }
        // Non-string values such as maps are serialized with fastjson; null gives an empty string,
        // which the text conversion treats as no properties.
        return retData instanceof String ? (String) retData : JSON.toJSONString(retData);
    }

    /**
     * 属性 JSON → 属性描述文本；JSON 为空时为空串。
     */
    public abstract String convertJSONToFieldProperty(String propertyJson);
}
