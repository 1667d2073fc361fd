/*
 * Declares an empty class with no fields or methods.
 */
package kd.ssc.task.formplugin;

public class WidgetPCShowUserGroupPlugin {
}
