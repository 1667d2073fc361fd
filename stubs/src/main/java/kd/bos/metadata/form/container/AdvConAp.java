/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConAp extends ContainerAp<Object> {
    private int grow;
    private int shrink;
    private boolean collapsible;

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }
}
