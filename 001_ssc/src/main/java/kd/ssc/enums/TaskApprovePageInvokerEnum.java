/*
 * Gives each caller of the approval page a fixed identifier string. No lookup turns a string back
 * into a constant.
 */
package kd.ssc.enums;

public enum TaskApprovePageInvokerEnum
{
  MY_TASK_LIST("myTaskList"), 

  SMART_APPROVAL_SIMILAR_BILL("smartapprovalsimilarbill"), 

  TASK_ADMIN_LIST("taskAdminList"), 

  QUALITY_CHECK_MANAGE_LIST("qualityCheckManageList"), 

  QUALITY_CHECK_PROGRESS_DETAIL_RPT("qcprogressdetailrpt");

  private String value;

  private TaskApprovePageInvokerEnum(String value) {
    this.value = value;
  }

  public String getValue() { return this.value;
  }
}
