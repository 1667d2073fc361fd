/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.component;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** The approval-record control: keeps the records, parameters and business key it is given. */
public class ApprovalRecord extends Control {
    public void setData(List<?> records) {
        putState("data", records);
    }

    public void setParameters(Map<String, Object> parameters) {
        putState("parameters", parameters);
    }

    public void setBusinessKey(String businessKey) {
        putState("businessKey", businessKey);
    }
}
