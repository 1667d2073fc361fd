/*
 * Declares a form plugin that adds nothing to AbstractFormPlugin's default behavior.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SmartSchemeCheckingPlugin extends AbstractFormPlugin {
}
