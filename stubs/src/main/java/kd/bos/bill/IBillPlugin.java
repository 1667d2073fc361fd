/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
