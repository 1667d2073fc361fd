/*
 * Status codes held as strings, with two lookups that differ only in what they return when nothing
 * matches.
 */
package kd.ssc.enums;

public enum WsscConsts
{
  SUCCESS("1"), 

  NOT_EXIST("-1"), 

  FAIL("-2"), 

  DEFAULT("2");

  private String value;

  private WsscConsts(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  public static WsscConsts getWConstsByValue(String value)
  {
    for (WsscConsts wsscConsts : values()) {
      if (wsscConsts.getValue().equals(value)) {
        return wsscConsts;
      }
    }
    return null;
  }

  /**
   * Runs the same scan as getWConstsByValue, but an unmatched or null value yields DEFAULT ("2")
   * instead of null. For example, "0" gives DEFAULT and "-2" gives FAIL.
   */
  public static WsscConsts judgeSuccess(String value)
  {
    for (WsscConsts wsscConsts : values()) {
      if (wsscConsts.getValue().equals(value)) {
        return wsscConsts;
      }
    }
    return DEFAULT;
  }
}
