/*
 * Assigns integer codes 1 to 5 to each origin kind, read back through getValue.
 */
package kd.ssc.enums;

public enum Source
{
  WorkFlow(1), 

  BillOperation(2), PreTask(3), ExternalSystem(4), ParTask(5);

  private int intValue;

  private Source(int value) {
    this.intValue = value;
  }

  public int getValue() {
    return this.intValue;
  }
}
