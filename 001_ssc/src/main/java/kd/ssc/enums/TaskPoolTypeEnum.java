/*
 * Defines four pool kinds keyed "0" to "3", each with a localizable label. getTaskPoolType turns a
 * stored key back into its constant.
 */
package kd.ssc.enums;

public enum TaskPoolTypeEnum
{
  TO_BE_DIS("0", new MultiLangEnumBridge("待分配", "TaskPoolTypeEnum_0", "ssc-task-common")),

  PROCESSING("1", new MultiLangEnumBridge("处理中", "TaskPoolTypeEnum_1", "ssc-task-common")),

  COMPLETE("2", new MultiLangEnumBridge("已完成", "TaskPoolTypeEnum_2", "ssc-task-common")),

  TO_UPLOAD_IMAGE("3", new MultiLangEnumBridge("待上传影像", "TaskPoolTypeEnum_3", "ssc-task-common"));

  private String value;
  private MultiLangEnumBridge bridge = null;

  private TaskPoolTypeEnum(String value,MultiLangEnumBridge bridge) {
    this.value = value;
    this.bridge = bridge;
  }

  public String getValue() {
    return this.value;
  }

  public String getName() {
    return bridge.loadKDString();
  }

  /**
   * Matches by exact string equality in declaration order. For example, "2" returns COMPLETE,
   * while "4" or null returns null.
   */
  public static TaskPoolTypeEnum getTaskPoolType(String value)
  {
    for (TaskPoolTypeEnum taskPoolType : values()) {
      if (taskPoolType.getValue().equals(value)) {
        return taskPoolType;
      }
    }
    return null;
  }
}
