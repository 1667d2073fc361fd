/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.ssc.task.creditupdate;

public class InvoiceServiceHelper {
}
