/*
 * Maps each delivery channel to a string code from "0" to "10" and a localizable display label.
 * Callers turn a stored code back into a constant with getDeliveryType and read the label through
 * getName.
 */
package kd.ssc.enums;

public enum SatisfiedDeliveryTypeEnum
{
  MESSAGE_DELIVERY("0", new MultiLangEnumBridge("短信投放", "SatisfiedDeliveryTypeEnum_0", "ssc-task-common")),

  WECHAT_DELIVERY("1", new MultiLangEnumBridge("微信推送", "SatisfiedDeliveryTypeEnum_1", "ssc-task-common")),

  ZFB_DELIVERY("2", new MultiLangEnumBridge("支付宝推送", "SatisfiedDeliveryTypeEnum_2", "ssc-task-common")),

  LINK_DELIVERY("3", new MultiLangEnumBridge("二维码/链接投放", "SatisfiedDeliveryTypeEnum_3", "ssc-task-common")),

  WECHAT_CLOCK_DELIVERY("4", new MultiLangEnumBridge("微信定时", "SatisfiedDeliveryTypeEnum_4", "ssc-task-common")),

  ZFB_CLOCK_DELIVERY("5", new MultiLangEnumBridge("支付宝定时", "SatisfiedDeliveryTypeEnum_5", "ssc-task-common")),

  EMAIL_DELIVERY("6", new MultiLangEnumBridge("邮件投放", "SatisfiedDeliveryTypeEnum_6", "ssc-task-common")),
  
  MAKE_DELIVERY("7", new MultiLangEnumBridge("定制投放", "SatisfiedDeliveryTypeEnum_7", "ssc-task-common")),
  
  DEFAULT_DELIVERY("8", new MultiLangEnumBridge("默认投放", "SatisfiedDeliveryTypeEnum_8", "ssc-task-common")),
  
  IFRAME_DELIVERY("9", new MultiLangEnumBridge("嵌入页面投放", "SatisfiedDeliveryTypeEnum_9", "ssc-task-common")),
  
  /**
   * This is the only two-digit code, and lookups compare whole strings, so "10" never matches the
   * entry for "1".
   */
  DEFAULT_DELIVERY_STATION("10", new MultiLangEnumBridge("默认投放-门店", "SatisfiedDeliveryTypeEnum_10", "ssc-task-common"));
  
  

  private String value;
  private MultiLangEnumBridge bridge = null;

  private SatisfiedDeliveryTypeEnum(String value,MultiLangEnumBridge bridge) {
    this.value = value;
    this.bridge = bridge;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * The label is fetched from the bridge on every call, not held as a plain string.
   */
  public String getName() {
    return bridge.loadKDString();
  }

  /**
   * Scans the constants in declaration order and compares codes with String.equals, so "010" or "
   * 1" find nothing. An unknown or null argument returns null, so callers must check the result
   * before using it.
   */
  public static SatisfiedDeliveryTypeEnum getDeliveryType(String value) {
    for (SatisfiedDeliveryTypeEnum deliveryType : values()) {
      if (deliveryType.getValue().equals(value)) {
        return deliveryType;
      }
    }
    return null;
  }
}
