/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import stubhost.Effects;

/** The panel of items picked in a multi-select F7 list. */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener l) {
        removeAllListeners.add(l);
    }

    public List<F7SelectedListRemoveListener> getRemoveListeners() {
        return removeListeners;
    }

    public List<F7SelectedListRemoveAllListener> getRemoveAllListeners() {
        return removeAllListeners;
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addItems(List<ValueTextItem> add) {
        if (add != null) {
            items.addAll(add);
        }
        Effects.record("control", "key", getKey(), "items", values());
    }

    public void removeItem(String value) {
        items.removeIf(i -> String.valueOf(i.getValue()).equals(value));
        Effects.record("control", "key", getKey(), "items", values());
    }

    public void removeAllItems() {
        items.clear();
        Effects.record("control", "key", getKey(), "items", values());
    }

    /** What the user's click on an item's remove mark does. */
    public void fireRemove(String value) {
        for (F7SelectedListRemoveListener l : removeListeners) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }

    public void fireRemoveAll() {
        for (F7SelectedListRemoveAllListener l : removeAllListeners) {
            l.RemoveAllClick(new F7SelectedListRemoveEvent(this, null));
        }
    }

    private List<Object> values() {
        List<Object> v = new ArrayList<>();
        for (ValueTextItem i : items) {
            v.add(i.getValue());
        }
        return v;
    }
}
