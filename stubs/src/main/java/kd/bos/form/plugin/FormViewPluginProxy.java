/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugIns() {
        return new ArrayList<>(plugins);
    }
}
