/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill plugins: the form plugin lifecycle, on a bill view. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
}
