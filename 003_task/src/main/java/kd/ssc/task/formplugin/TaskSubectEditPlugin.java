/*
 * Empty class marked deprecated; it declares no fields or methods.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class TaskSubectEditPlugin {

}
