/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private String longNumberDLM = ".";

    public ParentBasedataProp() {
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}
