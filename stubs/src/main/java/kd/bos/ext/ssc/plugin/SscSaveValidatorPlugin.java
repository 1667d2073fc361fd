/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.ssc.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** A bill-form plugin the project attaches by class name; this host adds no behaviour of its own. */
public class SscSaveValidatorPlugin extends AbstractFormPlugin {
}
