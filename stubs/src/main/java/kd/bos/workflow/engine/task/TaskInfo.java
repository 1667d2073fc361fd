/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.task;

import java.util.LinkedHashMap;
import java.util.Map;

/** A workflow task: the values of its wf_task row. */
public class TaskInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public TaskInfo(Map<String, Object> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    private String text(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public Long getId() {
        Object v = values.get("id");
        return v == null ? null : Long.valueOf(String.valueOf(v));
    }

    public String getName() { return text("name"); }
    public String getControl() { return text("control"); }
    public String getBusinessKey() { return text("businesskey"); }
    public String getTaskDefinitionKey() { return text("taskdefinitionkey"); }
    public String getEntityNumber() { return text("entitynumber"); }

    public Long getProcessInstanceId() {
        Object v = values.get("processinstanceid");
        return v == null ? null : Long.valueOf(String.valueOf(v));
    }

    public Object get(String key) {
        return values.get(key);
    }
}
