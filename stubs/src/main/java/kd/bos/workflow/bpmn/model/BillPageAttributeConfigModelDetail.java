/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModelDetail {
    private BillPageAttributeConfigModelDetailFieldInfo modify;
    private BillPageAttributeConfigModelDetailFieldInfo hide;
    private BillPageAttributeConfigModelDetailFieldInfo display;
    private BillPageAttributeConfigModelDetailFieldInfo mustinput;

    public BillPageAttributeConfigModelDetailFieldInfo getModify() { return modify; }
    public void setModify(BillPageAttributeConfigModelDetailFieldInfo modify) { this.modify = modify; }
    public BillPageAttributeConfigModelDetailFieldInfo getHide() { return hide; }
    public void setHide(BillPageAttributeConfigModelDetailFieldInfo hide) { this.hide = hide; }
    public BillPageAttributeConfigModelDetailFieldInfo getDisplay() { return display; }
    public void setDisplay(BillPageAttributeConfigModelDetailFieldInfo display) { this.display = display; }
    public BillPageAttributeConfigModelDetailFieldInfo getMustinput() { return mustinput; }
    public void setMustinput(BillPageAttributeConfigModelDetailFieldInfo mustinput) { this.mustinput = mustinput; }
}
