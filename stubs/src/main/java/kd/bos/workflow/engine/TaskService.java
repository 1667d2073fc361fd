/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import stubhost.Effects;

/** Workflow task operations: circulation is recorded and succeeds when it names a task and receivers. */
public class TaskService {
    public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString message, Long senderId) {
        Map<String, Object> result = new LinkedHashMap<>();
        boolean ok = taskId != null && userIds != null && !userIds.isEmpty();
        Effects.record("service", "service", "workflow", "method", "taskCirculation", "taskId", taskId, "users", userIds,
                "message", message == null ? null : String.valueOf(message), "sender", senderId, "success", ok);
        result.put("issuccess", ok);
        result.put("message", ok ? "" : "no task or receivers");
        return result;
    }
}
