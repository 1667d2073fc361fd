/*
 * Marked deprecated and empty; it declares no fields or methods.
 */
package kd.ssc.task.formplugin.pojo;

@Deprecated
public class UserInfo {
}
