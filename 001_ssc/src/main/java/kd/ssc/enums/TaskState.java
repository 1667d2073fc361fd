/*
 * Deprecated integer task state codes. Many match the string codes in TaskStateEnum, for example
 * Cancel 20, though Discard is 5 here and "24" there.
 */
package kd.ssc.enums;

@Deprecated
public enum TaskState
{
  Pause(0), 

  Normal(1), 

  ReScan(2), 

  AuditPassed(3), 

  AuditNotPassed(4), 

  Discard(5), 

  FlowBack(6), 

  ReUploadImage(7), 

  Recycle(8), 

  RemoveDuplicate(9), 

  distributionExeception(10), 

  Cancel(20);

  private int intValue;

  private TaskState(int value) {
    this.intValue = value;
  }

  public int getValue() {
    return this.intValue;
  }
}
