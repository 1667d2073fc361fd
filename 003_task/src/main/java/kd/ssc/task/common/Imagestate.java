/*
 * Lists image states, each mapped through getValue to a string code from 0 to 4.
 */
package kd.ssc.task.common;

public enum  Imagestate {
	NoImage("0"),
	OnUpload("1"),
	ImageReady("2"),
	ReScan("3"),//重扫
	ReLoad("4");//重传
	private String state;
	private Imagestate(String value){
		this.state=value;
	}
	public String getValue(){
		return  this.state;
	}
	
	

}
