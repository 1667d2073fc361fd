/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.data.idi.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import stubhost.Effects;

/** The intelligent-insight panel: asks the insight service to run schemes on a bill (recorded). */
public class SmartPanelPlugin extends AbstractFormPlugin {
    protected void sendInvoke(DynamicObject bill, List<String> schemeNumbers) {
        Effects.record("service", "app", "idi", "service", "IDISchemaService", "method", "sendInvoke",
                "bill", bill == null ? null : bill.getPkValue(), "schemes", schemeNumbers);
    }
}
