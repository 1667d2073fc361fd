/*
 * Holds a time of day as one int count of milliseconds since midnight, with the date part dropped.
 * The constructors fill that count in one of three ways: from a Date's clock fields, from 24-hour
 * parts, or from 12-hour parts with an am/pm marker. The hour, minute and second getters and
 * setters then read or rewrite that same count. The after, before, compareTo and equals methods
 * compare the counts directly.
 */
package kd.ssc.task.workcalendar.pojo;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class TimeIgnoretDate {
   public static final String AM  = "am";
   public static final String PM  = "pm";
   
   /**
    * Milliseconds since midnight. Every getter, setter and comparison reads only this field, so it
    * is the object's whole state, and the default 0 means midnight.
    */
   private int time = 0;
   
   public TimeIgnoretDate(){
	   
   }
   /**
    * Only the hour, minute, second and millisecond of the Date are read, in the default time zone
    * of Calendar.getInstance(). For example, 08:30:15.250 gives (8*3600+30*60+15)*1000+250 =
    * 30615250.
    */
   public TimeIgnoretDate(Date date){
	   Calendar cal = Calendar.getInstance();
	   cal.setTime(date);
       int hour =cal.get(Calendar.HOUR_OF_DAY);
       int minute =cal.get(Calendar.MINUTE);
       int second = cal.get(Calendar.SECOND);
       int msecond = cal.get(Calendar.MILLISECOND);//毫秒
       
       int time = hour*3600+minute*60+second;
       this.time = time*1000+msecond;
   }
   
   /**
    * Checking of hour, minute and second is handed to the three-argument constructor. A
    * millisecond outside 1..999 is dropped without error, so the time stays on the whole second.
    */
   public TimeIgnoretDate(int hour,int minute,int second, int milliSecond){
	   this(hour,minute,second);
	   if (milliSecond > 0 && milliSecond < 1000){
		   this.time+=milliSecond;
	   }
   }

   /**
    * Hour must be 0..23 and minute and second 0..60, otherwise a localized
    * IllegalArgumentException is thrown. For example, 13:05:00 gives 47100000.
    */
   public TimeIgnoretDate(int hour,int minute,int second){	   
	   if (hour<0 || hour>23){
		   throw new IllegalArgumentException(String.format(ResManager.loadKDString("\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u9700\u8981\u4e00\u4e2a\u5927\u4e8e\u7b49\u4e8e0\u5c0f\u4e8e24\u7684\u503c\uff0chour\uff1a%s", "TimeIgnoretDate_0", "ssc-task-formplugin", new Object[0]),hour));
	   }
       if (minute<0 || minute>60){
		   throw new IllegalArgumentException(String.format(ResManager.loadKDString("\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u9700\u8981\u4e00\u4e2a\u5927\u4e8e\u7b49\u4e8e0\u5c0f\u4e8e60\u7684\u503c\uff0cminute\uff1a%s", "TimeIgnoretDate_1", "ssc-task-formplugin", new Object[0]),minute));
	   }
       if (second<0 || second>60){
    	   throw new IllegalArgumentException(String.format(ResManager.loadKDString("\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u9700\u8981\u4e00\u4e2a\u5927\u4e8e\u7b49\u4e8e0\u5c0f\u4e8e60\u7684\u503c\uff0csecond\uff1a%s", "TimeIgnoretDate_2", "ssc-task-formplugin", new Object[0]),second));
       }
       int time = hour*3600+minute*60+second;
       this.time = time*1000;
   }
   
   public TimeIgnoretDate(int hour,int minute,int second, String _AMorPM){
	   //判断输入的时间格式是否正确
	   if (hour<1 || hour>12){
		   throw new IllegalArgumentException(String.format(ResManager.loadKDString("\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u9700\u8981\u4e00\u4e2a\u5927\u4e8e0\u5c0f\u4e8e\u7b49\u4e8e12\u7684\u503c\uff0chour\uff1a%s", "TimeIgnoretDate_3", "ssc-task-formplugin", new Object[0]),hour));
	   }
       if (minute<0 || minute>60){
		   throw new IllegalArgumentException(String.format(ResManager.loadKDString("\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u9700\u8981\u4e00\u4e2a\u5927\u4e8e\u7b49\u4e8e0\u5c0f\u4e8e60\u7684\u503c\uff0cminute\uff1a%s", "TimeIgnoretDate_1", "ssc-task-formplugin", new Object[0]),minute));
	   }
       if (second<0 || second>60){
    	   throw new IllegalArgumentException(String.format(ResManager.loadKDString("\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u9700\u8981\u4e00\u4e2a\u5927\u4e8e\u7b49\u4e8e0\u5c0f\u4e8e60\u7684\u503c\uff0csecond\uff1a%s", "TimeIgnoretDate_2", "ssc-task-formplugin", new Object[0]),second));
       }
       
       // With a marker, hour%12 maps 12 am to 0 and 12 pm to 12, and 3 pm to 15. Any marker other
       // than AM or PM keeps the hour as given, so 12 stays noon.
       int time = 0;
       if (AM.equals(_AMorPM)){
         time =  (hour%12)*3600;
       }else if (PM.equals(_AMorPM)){
    	 time = (hour%12+12)*3600;  
       }else{
         time = hour*3600;
       }
       time += minute*60+second;
       this.time =time*1000;
   }
   
   /**
    * 取得自当天零点起的毫秒数
    */
   public int getTime(){
	   return this.time;
   }
   
   /**
    * 设置自当天零点起的毫秒数
    * @param time 毫秒数
    */
   public void setTime(int time) {
      this.time = time;
   }
   
   public boolean after(TimeIgnoretDate when){
	   return this.time>when.time;
   }
   
   public boolean before(TimeIgnoretDate when){
	   return this.time<when.time;
   }
   
   public int getHour(){
	   // Integer division truncates toward the whole hour, so 30615250 gives 8.
	   return this.time/1000/60/60;
   }
   
   public int getMinute(){
	   return this.time/1000/60%60;
   }
   
   public int getSecond(){
	   return this.time/1000%60;
   }
   
   /**
    * The current hour's share is removed and the new one added, so minutes, seconds and
    * milliseconds stay as they were. No range check is made here.
    */
   public void setHour(int hour){
	   int temp = this.time;
	   temp = this.time - getHour()*60*60*1000;
	   temp += hour*60*60*1000;
	   this.time = temp;	   
   }
   
   public void setMinute(int minute){
	   int temp = this.time;
	   temp = this.time - getMinute()*60*1000;
	   temp += minute*60*1000;
	   this.time = temp;
   }
   
   public void setSecond(int second){
	   int temp = this.time;
	   temp = this.time - getSecond()*1000;
	   temp += second*1000;
	   this.time = temp;
   }
   
   /**
    * The sign of the millisecond difference: negative when this time is earlier, zero when both
    * are the same.
    */
   public int compareTo(TimeIgnoretDate when){
	   return this.time-when.time;
   }
   
   @Override
   public boolean equals(Object when){
	   if (when == null) return false;
	   if (this == when) return true;
	   if (when instanceof TimeIgnoretDate){
		   return this.time  == ((TimeIgnoretDate)when).time;
	   }else{
		   return false;
	   }
   }
}
