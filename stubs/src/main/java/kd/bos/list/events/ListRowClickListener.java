/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }
}
