/*
 * An empty deprecated class with no members and no behaviour.
 */
package kd.ssc.task.common;

@Deprecated
public class ParamControl {
}
