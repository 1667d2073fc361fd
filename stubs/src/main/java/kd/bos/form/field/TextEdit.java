/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    /** The button inside the text box: its clicks go to the click listeners. */
    public void addButtonClickListener(ClickListener listener) {
        addListener("click", listener);
    }
}
