/*
 * Empty deprecated placeholder class that declares no fields or methods.
 */
package kd.ssc.task.formplugin.util;

@Deprecated
public class StringUtils {

}
