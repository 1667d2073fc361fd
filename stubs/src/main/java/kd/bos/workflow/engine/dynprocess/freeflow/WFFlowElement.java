/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {
    private String id;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
