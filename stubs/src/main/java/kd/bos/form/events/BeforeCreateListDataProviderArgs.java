/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;

/** Lets a list plugin hand the list its own data provider. */
public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.listDataProvider = provider;
        if (provider != null && provider.getBillList() == null && getSource() instanceof BillList) {
            provider.setBillList((BillList) getSource());
        }
    }
}
