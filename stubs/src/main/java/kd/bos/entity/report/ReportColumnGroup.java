/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
