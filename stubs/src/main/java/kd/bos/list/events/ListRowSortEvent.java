/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {
    public ListRowSortEvent(Object source) {
        super(source);
    }
}
