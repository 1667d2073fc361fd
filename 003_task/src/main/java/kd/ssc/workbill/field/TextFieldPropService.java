/*
 * Renders the length setting of text-type fields from their property JSON. One class serves both
 * single- and multi-line text; each instance keeps its own field type, so the two get distinct
 * callback keys and are told apart on dialog close.
 */
package kd.ssc.workbill.field;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.ssc.workbill.constant.BillManageConstant;

/**
 * 单行/多行文本字段的属性：长度（maxLength）。描述文本为“长度：N”，与设计器切换字段类型时写入的默认描述一致。
 */
public class TextFieldPropService extends AbstractFieldPropService {

    /**
     * 文本属性弹窗（TextFieldPopFormPlugin 所在表单）。
     */
    public static final String POP_FORM_ID = "ssc_workbill_textprop";

    private final String fieldType;

    public TextFieldPropService(String fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public String getFieldType() {
        return fieldType;
    }

    @Override
    public String getPopFormId() {
        return POP_FORM_ID;
    }

    @Override
    public String convertJSONToFieldProperty(String propertyJson) {
        // The literal "null" also counts as empty, since fastjson writes a null value as that
        // text.
        if (StringUtils.isEmpty(propertyJson) || "null".equals(propertyJson)) {
            return "";
        }
        JSONObject json = JSON.parseObject(propertyJson);
        if (json == null) {
            return "";
        }
        // 按 FIELD_PROPERTIES 中的第一项（长度）给出描述
        Object maxLength = json.get(BillManageConstant.FIELD_PROPERTIES[0][0]);
        if (maxLength == null) {
            return "";
        }
        // Example: {"maxLength":50} renders as 长度：50, with the label pattern loaded as a localized
        // resource.
        return String.format(ResManager.loadKDString("长度：%s", "WorkBillDefineFormPlugin_12", "ssc-task-formplugin",
                new Object[]{}), maxLength);
    }
}
