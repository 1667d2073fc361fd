/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class WorkflowTCDataPluginUtil {
    /** Parameters of the circulation-log form for a workflow task. */
    public static FormShowParameter getCirculateLogParameter(Long taskId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_circulationlog");
        p.setCustomParam("taskId", taskId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
