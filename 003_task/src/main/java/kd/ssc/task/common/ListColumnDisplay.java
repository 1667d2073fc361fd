/*
 * Maps the show and hide column display settings to the int codes 13 and 12.
 */
package kd.ssc.task.common;

public enum ListColumnDisplay {
	show(13),//显示列
	hide(12);//隐藏列
	
	private int intValue;
	private ListColumnDisplay(int value){
		this.intValue=value;
	}
	public int getValue(){
		return  this.intValue;
	}
}
