/*
 * Deprecated, empty class that declares no fields or methods.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class BillTypePlugin1 {
}
