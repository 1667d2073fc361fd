/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Form configuration from the stored bos_formmeta rows (number, name, appid, entity), else the form id. */
public class FormMetadataCache {
    private static DynamicObject meta(String formId) {
        for (DynamicObject r : stubhost.Store.rows("bos_formmeta")) {
            if (formId != null && formId.equals(r.getString("number"))) {
                return r;
            }
        }
        return null;
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig c = new FormConfig(formId);
        DynamicObject r = meta(formId);
        if (r != null) {
            Object name = r.get("name");
            if (name != null) {
                c.setCaption(name.toString());
            }
            if (r.containsProperty("appid") && r.get("appid") != null) {
                c.setAppId(String.valueOf(r.get("appid") instanceof DynamicObject
                    ? ((DynamicObject) r.get("appid")).getPkValue() : r.get("appid")));
            }
            if (r.containsProperty("entity") && r.get("entity") != null) {
                c.setEntityTypeId(String.valueOf(r.get("entity")));
            }
        }
        return c;
    }

    /** The list metadata of a form: its form id, caption and entity as a map. */
    public static Map<String, Object> getListMeta(String formId) {
        FormConfig c = getFormConfig(formId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", formId);
        m.put("caption", c.getCaption().toString());
        m.put("entityId", c.getEntityTypeId());
        com.alibaba.fastjson2.JSONObject list = new com.alibaba.fastjson2.JSONObject();
        list.put("_Type_", "BillList");
        list.put("key", "billlistap");
        list.put("billFormId", formId);
        m.put("BillList", list.toJSONString());
        return m;
    }
}
