/*
 * Declares an empty public class with no fields or methods.
 */
package kd.ssc.task.common;

public class ExceptionConvertUtil {
}
