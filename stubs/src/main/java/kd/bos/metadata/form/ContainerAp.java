/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp<T> extends ControlAp<T> {
    private List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    @Override
    protected Control createRuntimeControl() {
        return new Container();
    }

    @Override
    public Control buildRuntimeControl() {
        Container c = (Container) super.buildRuntimeControl();
        for (ControlAp<?> item : items) {
            c.getItems().add(item.buildRuntimeControl());
        }
        return c;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        m.put("items", children);
        return m;
    }

    /** The element with this id or key among the children, at any depth; null when none. */
    public ControlAp<?> findItem(String idOrKey) {
        for (ControlAp<?> item : items) {
            if (idOrKey.equals(item.getId()) || idOrKey.equals(item.getKey())) {
                return item;
            }
            if (item instanceof ContainerAp) {
                ControlAp<?> found = ((ContainerAp<?>) item).findItem(idOrKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
