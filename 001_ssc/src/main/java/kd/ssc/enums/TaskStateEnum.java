/*
 * Defines every task state as a string code plus a localizable label, covering allocation,
 * auditing, and quality checking with its pause variants. Codes are neither in numeric order nor
 * contiguous, so a constant must be found with getTaskState rather than by position. Two static
 * lists group codes that callers can test membership against. getAllTaskState lists every code,
 * including the deprecated FLOWBACK.
 */
package kd.ssc.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum TaskStateEnum
{
  TO_UPLOAD_IMAGE("11", new MultiLangEnumBridge("待上传影像", "TaskStateEnum_11", "ssc-task-common")),

  TO_BE_DIS("12", new MultiLangEnumBridge("待分配", "TaskStateEnum_12", "ssc-task-common")),

  TO_BE_MANUAL_DIS("22", new MultiLangEnumBridge("待手工分配", "TaskStateEnum_22", "ssc-task-common")),

  DIS_EXCEPTION("10", new MultiLangEnumBridge("分配异常", "TaskStateEnum_10", "ssc-task-common")),

  RECYCLE("8", new MultiLangEnumBridge("回收", "TaskStateEnum_8", "ssc-task-common")),

  TO_BE_AUDIT("13", new MultiLangEnumBridge("待审核", "TaskStateEnum_13", "ssc-task-common")),

  PAUSE("0", new MultiLangEnumBridge("暂挂", "TaskStateEnum_0", "ssc-task-common")), 

  RESCAN("2", new MultiLangEnumBridge("退回重扫", "TaskStateEnum_2", "ssc-task-common")), 

  REUPLOAD_IMAGE("7", new MultiLangEnumBridge("影像重传", "TaskStateEnum_7", "ssc-task-common")), 

  AUDIT_PASSED("3", new MultiLangEnumBridge("审核通过", "TaskStateEnum_3", "ssc-task-common")), 

  AUDIT_NOTPASSED("4", new MultiLangEnumBridge("审核不通过", "TaskStateEnum_4", "ssc-task-common")), 

  CANCEL("20", new MultiLangEnumBridge("取消", "TaskStateEnum_20", "ssc-task-common")), 

  CHECKING("14", new MultiLangEnumBridge("待质检", "TaskStateEnum_14", "ssc-task-common")), 

  RECTIFYING("15", new MultiLangEnumBridge("待整改", "TaskStateEnum_15", "ssc-task-common")), 

  REVIEW("16", new MultiLangEnumBridge("待复核", "TaskStateEnum_16", "ssc-task-common")), 

  PAUSE_CHECKING("17", new MultiLangEnumBridge("质检暂挂", "TaskStateEnum_17", "ssc-task-common")), 

  PAUSE_RECTIFYING("18", new MultiLangEnumBridge("整改暂挂", "TaskStateEnum_18", "ssc-task-common")), 

  PAUSE_REVIEW("19", new MultiLangEnumBridge("复核暂挂", "TaskStateEnum_19", "ssc-task-common")), 

  QUA_CHECK_COMPLETED("21", new MultiLangEnumBridge("质检完成", "TaskStateEnum_21", "ssc-task-common")),

  DISCARD("24", new MultiLangEnumBridge("废弃", "TaskStateEnum_23", "ssc-task-common")),
  
  TO_BE_TRACKED("99", new MultiLangEnumBridge("待跟进", "TaskStateEnum_99", "ssc-task-common")),

  @Deprecated
  FLOWBACK("6", new MultiLangEnumBridge("打回", "TaskStateEnum_6", "ssc-task-common"));

  private String value;
  private MultiLangEnumBridge bridge = null;

  /**
   * Holds "12", "10" and "8". Static fields of an enum are initialized after all its constants, so
   * the constants already exist when getValue runs here. Arrays.asList gives a fixed-size list, so
   * add or remove throws UnsupportedOperationException.
   */
  public static final List<String> ALLOCATE_STATE_SET = Arrays.asList(new String[] { TO_BE_DIS.getValue(), DIS_EXCEPTION.getValue(), RECYCLE.getValue() });

  /**
   * Holds "13", "0", "2" and "7", and is fixed-size in the same way.
   */
  public static final List<String> PROCESS_STATE_SET = Arrays.asList(new String[] { TO_BE_AUDIT.getValue(), PAUSE.getValue(), RESCAN.getValue(), REUPLOAD_IMAGE.getValue() });

  private TaskStateEnum(String value, MultiLangEnumBridge bridge) {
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
   * Returns the constant whose code equals the argument. Every code is distinct, so at most one
   * can match, and unknown or null input returns null.
   */
  public static TaskStateEnum getTaskState(String value)
  {
    for (TaskStateEnum taskState : values()) {
      if (taskState.getValue().equals(value)) {
        return taskState;
      }
    }
    return null;
  }

  /**
   * Builds a new list on each call, in declaration order, so the first entry is "11", not "0". The
   * 22 codes fit within the initial capacity of 32 without growth, and changing the returned list
   * does not affect other callers.
   */
  public static List<String> getAllTaskState() {
    List<String> taskStateList = new ArrayList<>(32);
    for (TaskStateEnum taskState : values()) {
      taskStateList.add(taskState.getValue());
    }
    return taskStateList;
  }
}
