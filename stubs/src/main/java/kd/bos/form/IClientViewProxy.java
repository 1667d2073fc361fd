/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Object params);

    Object getViewState(String key);

    void invokeControlMethod(String key, String method, Object... args);

    void preInvokeControlMethod(String key, String method, Object... args);

    void setEntryProperty(String key, String property, List<Map<String, Object>> values);

    List<Object> getActionResult();
}
