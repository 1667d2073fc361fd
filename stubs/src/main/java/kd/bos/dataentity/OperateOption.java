/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named options handed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
