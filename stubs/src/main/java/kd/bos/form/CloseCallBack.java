/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** The callback a parent form gets when a form it opened closes: which plugin, which action id. */
public class CloseCallBack {
    private String className;
    private IFormPlugin plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
