/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin.impt;

/** What an import runs in: the bill form imported into. */
public class ImportContext {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
