/*
 * Assigns each configurable task field a string key that steps by ten, from "10" for ORG to "70"
 * for SUPPLIER.
 */
package kd.ssc.enums;

public enum TaskFieldConfigEnum
{
  ORG("10"),

  APPLIER("20"),

  APPLYTIME("30"),

  COSTDEPT("40"),

  EXPENSEITEM("50"),

  EXPENSEAMOUNT("60"), 

  SUPPLIER("70");

  private String fieldKey;

  private TaskFieldConfigEnum(String fieldKey) {
    this.fieldKey = fieldKey;
  }

  public String getFieldKey() {
    return this.fieldKey;
  }
}
