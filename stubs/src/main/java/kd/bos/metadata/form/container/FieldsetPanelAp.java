/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Object> {
    private boolean collapsible;

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }
}
