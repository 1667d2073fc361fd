/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;

public class WFAuditTask extends WFFlowElement {
    private List<WFCustomParam> customParams = new ArrayList<>();

    public List<WFCustomParam> getCustomParams() { return customParams; }
    public void setCustomParams(List<WFCustomParam> customParams) { this.customParams = customParams; }
}
