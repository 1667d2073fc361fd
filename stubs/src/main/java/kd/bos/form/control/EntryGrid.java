/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;

/** Grid of an entry: rows come from the model entry of the same key. */
public class EntryGrid extends AbstractGrid {
    public void addCellClickListener(CellClickListener listener) {
        addListener("cellClick", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener("hyperLinkClick", listener);
    }

    public EntryData getEntryData() {
        if (getModel() == null) {
            return new EntryData(new DynamicObject[0]);
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        return new EntryData(rows.toArray(new DynamicObject[0]));
    }

    public void hideOperateItems(String operateKey, int row, List<String> items) {
        putState("hideOperateItems[" + row + "]", items);
    }

    public void setColumnProperty(String field, String property, Object value) {
        putState(field + "." + property, value instanceof LocaleString ? value.toString() : value);
    }

    public void setFloatButtomData(Map<String, String> data) {
        putState("floatBottomData", data);
    }

    public void setPageIndex(int pageIndex) {
        putState("pageIndex", pageIndex);
    }
}
