/*
 * Deprecated set of ten task states coded "0" to "9", each with a default name and a resource key.
 * getName localizes through ResManager, passing the Chinese literal as the default text.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.ResManager;

@Deprecated
public enum TaskStateEnum {

    Pause("暂挂","0", "TaskStateEnum_0"),
    Normal("正常","1", "TaskStateEnum_1"),
    ReScan("退回重扫","2", "TaskStateEnum_2"),
    AuditPassed("审核通过","3", "TaskStateEnum_3"),
    AuditNotPassed("审核不通过","4", "TaskStateEnum_4"),
    Discard("废弃","5", "TaskStateEnum_5"),
    FlowBack("打回","6", "TaskStateEnum_6"),

    ReUploadImage("影像重传","7", "TaskStateEnum_7"),
    Recycle("回收","8", "TaskStateEnum_8"),
    RemoveDuplicate("去重","9", "TaskStateEnum_9");

    private String state;
    private String name;
    private String resKey;

    TaskStateEnum(String name, String value, String resKey) {
           state =value;
           this.name  = name;
           this.resKey = resKey;
      }


      /**
       * Returns the localized name of the first state whose code equals value ignoring case; for
       * example "6" gives FlowBack's name. A null or unmatched value returns null.
       */
      public static String getName(String value) {
           for(TaskStateEnum c:TaskStateEnum.values()) {
                if(c.getValue().equalsIgnoreCase(value)) {
                     return c.getName();
                }
           }
           return null;
      }

      public String getValue()
      {
           return state;
      }

      public String getName()
      {
          return ResManager.loadKDString(this.name, resKey, "ssc-task-formplugin");
      }

}
