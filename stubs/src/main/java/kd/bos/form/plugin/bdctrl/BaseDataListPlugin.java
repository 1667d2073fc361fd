/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.plugin.AbstractListPlugin;

public class BaseDataListPlugin extends AbstractListPlugin {
}
