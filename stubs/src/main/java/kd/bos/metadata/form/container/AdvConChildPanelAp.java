/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConChildPanelAp extends ContainerAp<Object> {
    private String direction;
    private boolean wrap;
    private String alignItems;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }
}
