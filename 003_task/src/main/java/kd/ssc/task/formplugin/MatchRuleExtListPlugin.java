/*
 * A list plugin that adds nothing to the base list plugin's behavior.
 */
package kd.ssc.task.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class MatchRuleExtListPlugin extends AbstractListPlugin {

}
