/*
 * Declares an empty deprecated class with no fields or methods.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class WidgetPCShowTaskTypePlugin {
}
