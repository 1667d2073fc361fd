/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * An extension point with its default implementation. This host registers no extensions, so a
 * call runs the default implementation and answers its one result in a list.
 */
public class PluginProxy<T> {
    private final T defaultImpl;
    private final Class<T> type;
    private final String extPoint;

    private PluginProxy(T defaultImpl, Class<T> type, String extPoint) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.extPoint = extPoint;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint) {
        return new PluginProxy<>(defaultImpl, type, extPoint);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        return callReplaceIfPresent(call);
    }

    public Class<T> getType() {
        return type;
    }

    public String getExtPoint() {
        return extPoint;
    }
}
