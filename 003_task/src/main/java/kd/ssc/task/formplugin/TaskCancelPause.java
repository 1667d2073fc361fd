/*
 * Deprecated empty class with no members or behaviour.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class TaskCancelPause {
}
