/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;
    private String text;

    public ProgressEvent(Object source, int progress, String text) {
        super(source);
        this.progress = progress;
        this.text = text;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
