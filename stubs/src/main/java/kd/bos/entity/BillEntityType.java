/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public MainOrgProp getMainOrgProperty() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof MainOrgProp) {
                return (MainOrgProp) p;
            }
        }
        return null;
    }

    public String getBillNo() {
        return "billno";
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
