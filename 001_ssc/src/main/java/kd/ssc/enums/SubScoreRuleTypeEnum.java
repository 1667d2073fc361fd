/*
 * Two sub-score rule kinds, stored as the string codes "0" and "1".
 */
package kd.ssc.enums;

public enum SubScoreRuleTypeEnum
{
  FAIL("0"), DEFECT_PASS("1");

  private String value;

  private SubScoreRuleTypeEnum(String value) {
    this.value = value;
  }

  public String getValue() { return this.value;
  }
}
