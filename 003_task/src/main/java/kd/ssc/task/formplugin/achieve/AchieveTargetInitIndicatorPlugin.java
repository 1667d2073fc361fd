/*
 * Empty list plugin; all behavior comes from the inherited AbstractListPlugin.
 */
package kd.ssc.task.formplugin.achieve;

import kd.bos.list.plugin.AbstractListPlugin;

public class AchieveTargetInitIndicatorPlugin extends AbstractListPlugin {
}
