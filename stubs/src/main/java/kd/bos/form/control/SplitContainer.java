/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        putState("hidePanel:" + direction, hide);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        putState("collapse:" + panelKey, collapse);
    }
}
