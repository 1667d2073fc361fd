/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import stubhost.Effects;

/**
 * Base of every control: keeps its key, the view it belongs to, its state (visible, enable, lock,
 * caption, text, data...) and the listeners plugins register, by kind ("click", "itemClick", ...).
 */
public class Control {
    protected String key;
    protected IFormView view;
    protected IDataModel model;
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        if (model != null) {
            return model;
        }
        return view == null ? null : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The statuses the control is locked in ("" when unlocked). */
    public String getLock() {
        Object v = state.get("lock");
        return v == null ? "" : (v instanceof Boolean ? ((Boolean) v ? "new,edit,submit,audit" : "") : v.toString());
    }

    public boolean isInvisible() {
        return Boolean.FALSE.equals(state.get("visible"));
    }

    /** Current state of the control (visible, enable, lock, caption, text, data...). */
    public Map<String, Object> getState() {
        return Collections.unmodifiableMap(state);
    }

    public Object getStateValue(String name) {
        return state.get(name);
    }

    /** Changes one state item and records the change ("control" effect). */
    public void putState(String name, Object value) {
        state.put(name, value);
        Effects.record("control", "form", view == null ? null : view.getEntityId(), "key", key, name, value);
    }

    /** Registered listeners of one kind (click, itemClick, beforeF7Select, rowClick, ...), in order. */
    public List<Object> getListeners(String kind) {
        List<Object> l = listeners.get(kind);
        return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
    }

    /** Every registered listener kind with its listeners. */
    public Map<String, List<Object>> getListeners() {
        return Collections.unmodifiableMap(listeners);
    }

    /**
     * Takes over the state and listeners of a control made for the same key before its kind was known,
     * and, when this one narrows it (an AbstractGrid later taken as EntryGrid), the fields of its kind too
     * (a grid's selection).
     */
    public void adopt(Control plain) {
        if (plain != null && plain != this) {
            state.putAll(plain.state);
            for (Map.Entry<String, List<Object>> e : plain.listeners.entrySet()) {
                listeners.computeIfAbsent(e.getKey(), k -> new java.util.ArrayList<>()).addAll(e.getValue());
            }
            this.model = this.model == null ? plain.model : this.model;
            for (Class<?> k = plain.getClass(); k != Control.class && k.isInstance(this); k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        try {
                            f.setAccessible(true);
                            f.set(this, f.get(plain));
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            // a field that cannot be copied keeps this control's own value
                        }
                    }
                }
            }
        }
    }

    protected void addListener(String kind, Object listener) {
        if (listener != null) {
            listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
        }
    }

    public void addClickListener(ClickListener listener) {
        addListener("click", listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener("itemClick", listener);
    }

    /** Fires a click through the registered click listeners (beforeClick first; a cancel stops it). */
    public void click() {
        for (Object o : new ArrayList<>(getListeners("click"))) {
            ClickListener l = (ClickListener) o;
            BeforeClickEvent be = new BeforeClickEvent(this);
            l.beforeClick(be);
            if (!be.isCancel()) {
                l.click(new EventObject(this));
            }
        }
    }

    public void setVisible(boolean visible) {
        putState("visible", visible);
    }

    public void setEnable(boolean enable) {
        putState("enable", enable);
    }

    public void setLock(String lock) {
        putState("lock", lock);
    }

    public void setLock(boolean lock) {
        putState("lock", lock);
    }

    public void setCaption(Object caption) {
        putState("caption", caption == null ? null : caption.toString());
    }

    public void setData(Object data) {
        putState("data", data);
    }

    public Object getData() {
        return state.get("data");
    }

    public void setStyle(Object style) {
        putState("style", style);
    }
}
