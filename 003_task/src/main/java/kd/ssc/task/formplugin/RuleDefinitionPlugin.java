/*
 * Deprecated class with no members; it holds no behavior.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class RuleDefinitionPlugin {
}
