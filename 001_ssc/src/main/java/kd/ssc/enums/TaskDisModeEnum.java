/*
 * Two distribution modes, with string codes "1" and "2" and localizable labels.
 */
package kd.ssc.enums;

public enum TaskDisModeEnum
{
  INTELLIGENT_DISTRIBUTION("1", new MultiLangEnumBridge("智能分配-按处理中任务量分配", "TaskDisModeEnum_0", "ssc-task-common")),

  EQUAL_DISTRIBUTION("2", new MultiLangEnumBridge("平均分配-按当日已分配任务量分配", "TaskDisModeEnum_1", "ssc-task-common"));

  private String value;
  private MultiLangEnumBridge bridge = null;

  private TaskDisModeEnum(String value,MultiLangEnumBridge bridge) {
    this.value = value;
    this.bridge = bridge;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * Resolves the label through the bridge on each call. This enum has no lookup from code to
   * constant, unlike its siblings.
   */
  public String getName() {
    return bridge.loadKDString();
  }
}
