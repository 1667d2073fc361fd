/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFRejectNodesModel {
    private String itemId;
    private String name;

    public WFRejectNodesModel() {
    }

    public WFRejectNodesModel(String itemId, String name) {
        this.itemId = itemId;
        this.name = name;
    }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
