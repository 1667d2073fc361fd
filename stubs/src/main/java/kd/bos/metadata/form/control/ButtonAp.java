/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Object> {
    private String operationKey;
    private List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public void setDropdownItems(List<DropdownItem> dropdownItems) {
        this.dropdownItems = dropdownItems;
    }
}
