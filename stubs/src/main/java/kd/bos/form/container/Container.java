/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        putState("collapse", collapse);
    }
}
