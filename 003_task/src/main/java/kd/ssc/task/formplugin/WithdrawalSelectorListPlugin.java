/*
 * Deprecated empty class with no members, fields or behaviour at all.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class WithdrawalSelectorListPlugin {
}
