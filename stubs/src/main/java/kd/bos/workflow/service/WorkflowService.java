/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;

public class WorkflowService {
    private final TaskService taskService = new TaskService();
    private final RepositoryService repositoryService = new RepositoryService();

    public TaskService getTaskService() {
        return taskService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
