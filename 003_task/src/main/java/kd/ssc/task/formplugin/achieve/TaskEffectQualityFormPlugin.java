/*
 * Form plugin for the task effect quality form that only inherits base-class behaviour.
 */
package kd.ssc.task.formplugin.achieve;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskEffectQualityFormPlugin extends AbstractFormPlugin {
}
