/*
 * Lists expiry states, each pairing a stored code with a Chinese default name and a resource key.
 * getName(String) finds the constant whose code matches, ignoring case. It returns that constant's
 * localized name from the ssc-task-formplugin resources, or null when no code matches.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.ResManager;

public enum  Expirestate {
	No("未超期","1", "Expirestate_0"),
	Yes("超期","2", "Expirestate_1"),
	xx("即将超期","3", "Expirestate_2"),
	yy("未知状态","-100", "Expirestate_3");
	
	
	private String state;
	private String name;
	private String resKey;
	private Expirestate(String name,String value, String resKey){
		this.state=value;
		this.name = name;
		this.resKey = resKey;
		
	}
	
	public static String getName(String value){
		for (Expirestate c : Expirestate.values()) {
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
