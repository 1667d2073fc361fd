/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: start/stop are state; the runner may tick it, asking the listeners for the progress. */
public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener listener) {
        addListener("progress", listener);
    }

    public void start() {
        putState("running", true);
    }

    public void stop() {
        putState("running", false);
    }

    public void setPercent(int percent) {
        putState("percent", percent);
    }

    /** One tick: every listener gets onProgress; returns the progress they set. */
    public int tick() {
        ProgressEvent e = new ProgressEvent(this, 0, null);
        for (Object l : getListeners("progress")) {
            ((ProgresssListener) l).onProgress(e);
        }
        putState("percent", e.getProgress());
        return e.getProgress();
    }
}
