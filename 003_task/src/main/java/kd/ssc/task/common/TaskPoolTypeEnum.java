/*
 * Lists the three task pool states, each pairing a default display name, a hex color string and a
 * resource key; getName returns the localized name and getColor the color.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.ResManager;

public enum TaskPoolTypeEnum {

  
    ToBeAllocated("待分配","#2B87F3",  "TaskPoolTypeEnum_0"),  
    Processing("处理中","#84A2FB",  "TaskPoolTypeEnum_1"),  
    Completed("已完成","#2EC6C8",  "TaskPoolTypeEnum_2") ;
    
    private String name;  
	private String color; 
	
	private String resKey;
   
	TaskPoolTypeEnum(String name, String color,  String resKey) {
    
           this.name  = name;
           this.color = color;
           this.resKey = resKey;
      }

	public String getName()
	{
		return ResManager.loadKDString(this.name, resKey, "ssc-task-formplugin");
	}

	public String getColor()
	{
		return color;
	}

}
