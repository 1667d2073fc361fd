/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModel {
    private BillPageAttributeConfigModelDetail field;

    public BillPageAttributeConfigModelDetail getField() { return field; }
    public void setField(BillPageAttributeConfigModelDetail field) { this.field = field; }
}
