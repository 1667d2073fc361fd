/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine;

/** Process definitions: page attribute settings per node are not kept by this stand-in (null). */
public class RepositoryService {
    public Object getPageAttrCfg(String businessKey, Long processDefinitionId, Long processInstanceId,
            String taskDefinitionKey, String formKey, Boolean pcShow) {
        stubhost.Effects.record("service", "service", "workflow", "method", "getPageAttrCfg", "businessKey", businessKey,
                "taskDefinitionKey", taskDefinitionKey);
        return null;
    }
}
