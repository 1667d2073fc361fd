/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

/** Model of a bill: the form model plus a primary key that loads the stored bill. */
public class BillModel extends AbstractFormDataModel implements IBillModel {
    private Object pkValue;

    public BillModel(String entityId, Map<String, List<String>> entries) {
        super(entityId, entries);
    }

    @Override
    public Object getPKValue() {
        return pkValue != null ? pkValue : getDataEntity().getPkValue();
    }

    @Override
    public void setPKValue(Object pk) {
        this.pkValue = pk;
    }

    /** Loads the bill: plugins may supply it in loadData, else it is read from the store. */
    @Override
    public void load(Object pk) {
        this.pkValue = pk;
        if (fireLoadData()) {
            return;
        }
        // a copy of the stored bill: edits reach the store only through save
        DynamicObject row = stubhost.Store.find(getEntityId(), pk) == null ? null
            : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (row != null) {
            createNewData(row);
            setDataLoaded(true);
            this.pkValue = pk;
        }
    }
}
