/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<Object> {
    private boolean clickable;

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
