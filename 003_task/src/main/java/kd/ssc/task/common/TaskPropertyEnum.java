/*
 * Defines three task kinds, each with a code string, a default name and a resource key used to
 * localize the name from the ssc-task-formplugin resources.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.ResManager;

public enum TaskPropertyEnum {

    /**
              * 审单任务
              */
     APPROVETASK("审单任务","0","TaskPropertyEnum_0"),
             /**
              * 质检任务
              */
     QUACHECKTASK("质检任务","1","TaskPropertyEnum_1"),
     /**
              * 记账任务
              */
     TALLYTASK("记账任务","2","TaskPropertyEnum_2") ;

     private String state;
     private String name;
     private String resKey;
     
     TaskPropertyEnum(String name,String value, String resKey) {
          state =value;
          this.name  = name;
          this.resKey = resKey;
     }


     /**
      * Looks up a kind by code, ignoring case; for example "1" yields the localized QUACHECKTASK
      * name. An unknown or null code returns null.
      */
     public static String getName(String value) {
          for(TaskPropertyEnum c:TaskPropertyEnum.values()) {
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
