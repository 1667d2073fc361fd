/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows a report grid shows. */
public interface IReportListModel {
    int getRowCount();

    /** Rows start..start+count-1 as objects keyed by field name. */
    DynamicObjectCollection getRowData(int start, int count, boolean withSubtotal);
}
