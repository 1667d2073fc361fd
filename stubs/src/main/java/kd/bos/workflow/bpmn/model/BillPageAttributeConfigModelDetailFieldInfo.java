/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModelDetailFieldInfo {
    private String fieldnumber;

    public String getFieldnumber() { return fieldnumber; }
    public void setFieldnumber(String fieldnumber) { this.fieldnumber = fieldnumber; }
}
