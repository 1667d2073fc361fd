/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        putState("text", text);
    }

    public String getText() {
        Object v = getStateValue("text");
        return v == null ? null : v.toString();
    }

    public void setShow(boolean show) {
        putState("visible", show);
    }
}
