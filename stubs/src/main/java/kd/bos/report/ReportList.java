/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The report grid: holds the rows of the last query and the hyperlink listeners. */
public class ReportList extends Control {
    private final List<Row> rows = new ArrayList<>();
    private final IReportListModel model = new IReportListModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public DynamicObjectCollection getRowData(int start, int count, boolean withSubtotal) {
            DynamicObjectType type = new DynamicObjectType("reportrow");
            DynamicObjectCollection out = new DynamicObjectCollection(type, null);
            for (int i = Math.max(start, 0); i < rows.size() && i < start + count; i++) {
                Row r = rows.get(i);
                DynamicObject o = new DynamicObject(type);
                String[] names = r.getRowMeta().getFieldNames();
                for (int f = 0; f < names.length; f++) {
                    o.set(names[f], r.get(f));
                }
                out.add(o);
            }
            return out;
        }
    };

    public ReportList() {
    }

    public ReportList(String key) {
        setKey(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener("hyperLinkClick", listener);
    }

    public IReportListModel getReportModel() {
        return model;
    }

    /** Shows the rows of a query result. */
    public void bindData(DataSet data) {
        rows.clear();
        if (data != null) {
            for (Row r : data) {
                rows.add(r);
            }
        }
    }

    public List<Row> getRows() {
        return rows;
    }
}
