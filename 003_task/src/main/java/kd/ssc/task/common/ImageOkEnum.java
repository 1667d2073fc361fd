/*
 * Lists the yes/no image flags, coded 0 and 1, each with a default name and a resource key.
 * getName(String) matches a code ignoring case and returns the localized name from the
 * ssc-task-formplugin resources, or null when none matches.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.ResManager;

public enum  ImageOkEnum {
	No("否","0", "ImageOkEnum_0"),
	Yes("是","1", "ImageOkEnum_1");
	
	
	private String state;
	private String name;
	private String resKey;
	private ImageOkEnum(String name,String value, String resKey){
		this.state=value;
		this.name = name;
		this.resKey = resKey;
		
	}
	
	public static String getName(String value){
		for (ImageOkEnum c : ImageOkEnum.values()) {
            if (c.getValue().equalsIgnoreCase(value)) {
                return c.getName();
            }
        }
        return null;
	}
	
	public String getValue(){
		return  this.state;
	}

    public String getName() {
        return ResManager.loadKDString(name, resKey, "ssc-task-formplugin", new Object[0]);
    }
}
