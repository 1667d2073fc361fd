/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFCustomParam {
    private String number;
    private String value;

    public WFCustomParam() {
    }

    public WFCustomParam(String number, String value) {
        this.number = number;
        this.value = value;
    }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
