/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package stubhost.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import stubhost.Effects;

/** The client side of a view: actions sent to it are recorded as "control" effects. */
public class ClientViewProxy implements IClientViewProxy {
    private final IFormView view;
    private final List<Object> actions = new ArrayList<>();
    private final Map<String, Object> viewState = new LinkedHashMap<>();

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    private void record(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("form", view.getEntityId());
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        actions.add(m);
        Effects.record("control", m);
    }

    @Override
    public void addAction(String action, Object params) {
        record("action", action, "params", params);
    }

    @Override
    public Object getViewState(String key) {
        return viewState.get(key);
    }

    public void setViewState(String key, Object value) {
        viewState.put(key, value);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        record("key", key, "method", method, "args", args == null ? null : Arrays.asList(args));
    }

    @Override
    public void preInvokeControlMethod(String key, String method, Object... args) {
        invokeControlMethod(key, method, args);
    }

    @Override
    public void setEntryProperty(String key, String property, List<Map<String, Object>> values) {
        record("key", key, "property", property, "values", values);
    }

    @Override
    public List<Object> getActionResult() {
        return new ArrayList<>(actions);
    }
}
