/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    private String currencyFieldId;

    public String getCurrencyFieldId() {
        return currencyFieldId;
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }
}
