/*
 * Empty class marked deprecated, with no fields or methods.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class TaskCreateRulePlugin1 {
}
