/*
 * Empty class carrying only the @KSObject annotation, with no members.
 */
package kd.ssc.task.util;

import kd.bos.script.annotations.KSObject;

@KSObject
public class TaskExtendBill {
}
