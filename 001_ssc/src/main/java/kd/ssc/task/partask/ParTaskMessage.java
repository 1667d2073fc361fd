/*
 * Serializable queue message asking for one multi-level flow node task to be created.
 * ParTaskNodeServiceImpl.getNextNodeMsg builds it with the all-fields constructor. ParTaskConsumer
 * either receives it as is or rebuilds it from JSON with JSON.parseObject, using the no-arg
 * constructor and setters. All fields are boxed, so a field absent from the JSON stays null.
 * toString feeds the consumer's log lines and the text of its exception record.
 */
package kd.ssc.task.partask;

import java.io.Serializable;

/**
 * Asks for the next node of a multi-level task flow to be created: the bill (ssc, bill type,
 * bill id), the flow definition and instance, the node's task type and node definition id, and
 * the workflow task the flow hangs on. Consumed by ParTaskConsumer through CreateNewPartask.
 */
public class ParTaskMessage implements Serializable {

    /**
     * Fixed so the serialized form does not change with unrelated class edits.
     */
    private static final long serialVersionUID = 1L;

    private Long sscid;
    private Long billTypeId;
    private String billId;
    private Long defId;
    private Long instanceId;
    /**
     * getNextNodeMsg derives this from nextNodeDefId's text after the last underscore. For
     * example, "a_b_42" gives 42, and text that is not a number there gives 0.
     */
    private Long nextNodeTypeId;
    private String nextNodeDefId;
    /**
     * getNextNodeMsg fills this with the workflow task id of the node that just completed, not one
     * of the new node.
     */
    private Long workflowId;

    /**
     * Lets JSON.parseObject in ParTaskConsumer create an empty message and fill it.
     */
    public ParTaskMessage() {
    }

    /**
     * Argument order matches the call in getNextNodeMsg.
     */
    public ParTaskMessage(Long sscid, Long billTypeId, String billId, Long defId, Long instanceId,
                          Long nextNodeTypeId, String nextNodeDefId, Long workflowId) {
        this.sscid = sscid;
        this.billTypeId = billTypeId;
        this.billId = billId;
        this.defId = defId;
        this.instanceId = instanceId;
        this.nextNodeTypeId = nextNodeTypeId;
        this.nextNodeDefId = nextNodeDefId;
        this.workflowId = workflowId;
    }

    public Long getSscid() {
        return sscid;
    }

    public void setSscid(Long sscid) {
        this.sscid = sscid;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Long getDefId() {
        return defId;
    }

    public void setDefId(Long defId) {
        this.defId = defId;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public Long getNextNodeTypeId() {
        return nextNodeTypeId;
    }

    public void setNextNodeTypeId(Long nextNodeTypeId) {
        this.nextNodeTypeId = nextNodeTypeId;
    }

    public String getNextNodeDefId() {
        return nextNodeDefId;
    }

    public void setNextNodeDefId(String nextNodeDefId) {
        this.nextNodeDefId = nextNodeDefId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    @Override
    public String toString() {
        // String fields are quoted so an empty id can be told apart from a missing one in logs.
        return "ParTaskMessage{sscid=" + sscid + ", billTypeId=" + billTypeId + ", billId='" + billId + '\''
                + ", defId=" + defId + ", instanceId=" + instanceId + ", nextNodeTypeId=" + nextNodeTypeId
                + ", nextNodeDefId='" + nextNodeDefId + '\'' + ", workflowId=" + workflowId + '}';
    }
}
