/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.form.control.Control;

/**
 * Control types by name. fromJsonString makes a control from its JSON ({"_Type_": "BillList",
 * "key": ..., other properties set through their setters).
 */
public class ControlTypes {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    public static void register(Class<?> type) {
        TYPES.put(type.getSimpleName(), type);
    }

    public static Object fromJsonString(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONObject o = JSON.parseObject(json);
        String type = o.getString("_Type_");
        Class<?> c = type == null ? null : TYPES.get(type);
        if (c == null && type != null) {
            for (String pkg : new String[] {"kd.bos.list.", "kd.bos.form.control.", "kd.bos.form.field.",
                "kd.bos.form.container."}) {
                try {
                    c = Class.forName(pkg + type);
                    break;
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
        }
        if (c == null) {
            c = Control.class;
        }
        Object control = o.toJavaObject(c);
        if (control instanceof Control && o.getString("key") != null) {
            ((Control) control).setKey(o.getString("key"));
        }
        return control;
    }

    public static String toJsonString(Control control) {
        JSONObject o = new JSONObject();
        o.put("_Type_", control.getClass().getSimpleName());
        o.put("key", control.getKey());
        return o.toJSONString();
    }
}
