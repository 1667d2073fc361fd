/*
 * Empty deprecated class with no members.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class InvokeOperationServiceHelper {
}
