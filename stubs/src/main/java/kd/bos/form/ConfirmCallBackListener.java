/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

/** The callback id of a confirm box and the plugin that answers it (null: every plugin of the view). */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getPlugin() {
        return plugin;
    }
}
