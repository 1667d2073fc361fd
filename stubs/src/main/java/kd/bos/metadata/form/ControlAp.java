/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
    private boolean hidden;
    private boolean invisible;
    private String lock;
    private String visible;
    private LocaleString width;
    private String backColor;
    private Object style;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public Object getStyle() {
        return style;
    }

    public void setStyle(Object style) {
        this.style = style;
    }

    /** The control this element describes, as the running form holds it. */
    public Control buildRuntimeControl() {
        Control c = createRuntimeControl();
        c.setKey(getKey());
        return c;
    }

    protected Control createRuntimeControl() {
        return new Control();
    }

    /** The element as the client receives it: id, key, type, name and children. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", getId());
        m.put("key", getKey());
        m.put("type", getClass().getSimpleName());
        m.put("name", getName() == null ? null : getName().toString());
        m.put("visible", visible);
        m.put("lock", lock);
        if (hidden) {
            m.put("hidden", true);
        }
        return m;
    }
}
