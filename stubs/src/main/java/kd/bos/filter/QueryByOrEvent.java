/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.filter;

import java.util.EventObject;

/** Asks whether the filter panel joins its conditions with or. */
public class QueryByOrEvent extends EventObject {
    private boolean queryByOr = true;

    public QueryByOrEvent(Object source) {
        super(source);
    }

    public boolean isQueryByOr() {
        return queryByOr;
    }

    public void setQueryByOr(boolean queryByOr) {
        this.queryByOr = queryByOr;
    }
}
