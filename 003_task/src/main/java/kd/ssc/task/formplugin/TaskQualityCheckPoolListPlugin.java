/*
 * Empty class kept only as a deprecated type with no members.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class TaskQualityCheckPoolListPlugin {
}
