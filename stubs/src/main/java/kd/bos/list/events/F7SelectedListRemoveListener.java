/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
