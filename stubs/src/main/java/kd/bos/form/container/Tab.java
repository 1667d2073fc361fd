/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

/** Tab control: the current tab page key, select listeners. */
public class Tab extends Container {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener("tabSelect", listener);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        putState("currentTab", tabKey);
    }

    public void selectTab(String tabKey) {
        activeTab(tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
