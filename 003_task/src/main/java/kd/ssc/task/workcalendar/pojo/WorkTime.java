/*
 * Holds a work-day schedule as hour and minute fields for a morning span and an afternoon span,
 * and derives from them the day's working time, the morning's working time and the noon break.
 * calOneDayWorkTimeMilSec turns the four boundaries into TimeIgnoretDate values, subtracts them,
 * and caches the results both in milliseconds and as hours rounded to two places. Each derived
 * getter runs that calculation first while the cached day total is below 1 ms, so the hour and
 * minute setters must be called before the first derived read. Later setter changes do not show
 * until calOneDayWorkTimeMilSec is called again.
 */
package kd.ssc.task.workcalendar.pojo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class WorkTime {

	private long id;

	/**
	 * The day's working hours to two decimals, filled by calOneDayWorkTimeMilSec.
	 */
	private float hourOfWorkDate;
	
	private float hourOfMorningWorkDate; 
	
	// 以下一些最基本的表示时间的成员
	private int hourofbegintimeam ;
	private int minofbegintimeam ;
	private int hourofendtimeam ;
	private int minofendtimeam ;

	private int hourofbegintimepm ;
	private int minofbegintimepm ;
	private int hourofendtimepm ;
	private int minofendtimepm ;
	
	// 下面的时间是为了方便计算时间表示的
	private TimeIgnoretDate startTimestampAM;
	private TimeIgnoretDate endTimestampAM;
	private TimeIgnoretDate startTimestampPM;
	private TimeIgnoretDate endTimestampPM;
	
	// 以下的变量是计算工作日工作时长的变量
	/** 一天的工作时长(毫秒) */
	private long oneDayWorkTimeMilSec = 0l;
	/** 上午工作时长(毫秒) */
	private long morningWorkTimeMilSec = 0l;
	/** 中午休息时长(毫秒) */
	private long noonRestTimeMilSec = 0l;

	/**
	 * Example: 8:30-12:00 and 13:30-17:30 give a morning of 12,600,000 ms, an afternoon of
	 * 14,400,000 ms, a day of 27,000,000 ms (7.50 h) and a noon rest of 5,400,000 ms. Seconds are
	 * fixed at 0, and an hour outside 0-23 makes the TimeIgnoretDate constructor throw
	 * IllegalArgumentException.
	 */
	public long calOneDayWorkTimeMilSec() {
		// Overwrites the four boundary fields on every run, discarding any values given through
		// setStartTimestampAM and the other boundary setters.
		startTimestampAM = new TimeIgnoretDate(hourofbegintimeam,minofbegintimeam,0);
		endTimestampAM = new TimeIgnoretDate(hourofendtimeam,minofendtimeam,0);
		startTimestampPM = new TimeIgnoretDate(hourofbegintimepm,minofbegintimepm,0);
		endTimestampPM = new TimeIgnoretDate(hourofendtimepm,minofendtimepm,0);
		
		morningWorkTimeMilSec = endTimestampAM.compareTo(startTimestampAM);
		oneDayWorkTimeMilSec = morningWorkTimeMilSec
				+ endTimestampPM.compareTo(startTimestampPM);
		noonRestTimeMilSec = startTimestampPM.compareTo(endTimestampAM);
		
		// Sets scale 2 and then divides by 3,600,000 at scale 2 with HALF_UP, so 27,000,000 ms
		// becomes 7.50, which is then stored as a float.
		BigDecimal hourOfWorkDate = new BigDecimal(oneDayWorkTimeMilSec).setScale(2,RoundingMode.HALF_UP).
				divide(new BigDecimal(60*60*1000), 2, RoundingMode.HALF_UP);
		
		BigDecimal hourOfMorningWorkDate = new BigDecimal(morningWorkTimeMilSec).setScale(2,RoundingMode.HALF_UP).
				divide(new BigDecimal(60*60*1000), 2, RoundingMode.HALF_UP);
		
		this.hourOfWorkDate = hourOfWorkDate.floatValue();
		this.hourOfMorningWorkDate = hourOfMorningWorkDate.floatValue();
		return oneDayWorkTimeMilSec;
	}

	/**
	 * 取得一天的工作时间（工作毫秒）
	 */
	public long getOneDayWorkTimeMilSec() {
		// A zero or negative total counts as not yet computed. With every field still at its
		// default, all four boundaries are 00:00, so the calculation reruns on each call and keeps
		// returning 0.
		if (oneDayWorkTimeMilSec < 1) {
			calOneDayWorkTimeMilSec();
		}

		return oneDayWorkTimeMilSec;
	}

	public long getMorningWorkTimeMilSec() {
		if (oneDayWorkTimeMilSec < 1) {
			calOneDayWorkTimeMilSec();
		}
		return morningWorkTimeMilSec;
	}

	public long getNoonRestTimeMilSec() {
		if (oneDayWorkTimeMilSec < 1) {
			calOneDayWorkTimeMilSec();
		}
		return noonRestTimeMilSec;
	}
	
	public float getHourOfWorkDate() {
		if (oneDayWorkTimeMilSec < 1) {
			calOneDayWorkTimeMilSec();
		}
		return hourOfWorkDate;
	}
	
	/**
	 * Returns the length of the morning span in hours, not half of the day's total.
	 */
	public float getHourOfHalfWorkDate() {
		if (oneDayWorkTimeMilSec < 1) {
			calOneDayWorkTimeMilSec();
		}
		return hourOfMorningWorkDate;
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Null until calOneDayWorkTimeMilSec has run, since only that method or the setter fills this
	 * field.
	 */
	public TimeIgnoretDate getStartTimestampAM() {
		return startTimestampAM;
	}

	public void setStartTimestampAM(TimeIgnoretDate startTimestampAM) {
		this.startTimestampAM = startTimestampAM;
	}

	public TimeIgnoretDate getEndTimestampAM() {
		return endTimestampAM;
	}

	public void setEndTimestampAM(TimeIgnoretDate endTimestampAM) {
		this.endTimestampAM = endTimestampAM;
	}

	public TimeIgnoretDate getStartTimestampPM() {
		return startTimestampPM;
	}

	public void setStartTimestampPM(TimeIgnoretDate startTimestampPM) {
		this.startTimestampPM = startTimestampPM;
	}

	public TimeIgnoretDate getEndTimestampPM() {
		return endTimestampPM;
	}

	public void setEndTimestampPM(TimeIgnoretDate endTimestampPM) {
		this.endTimestampPM = endTimestampPM;
	}

	public int getHourofbegintimeam() {
		return hourofbegintimeam;
	}

	public void setHourofbegintimeam(int hourofbegintimeam) {
		this.hourofbegintimeam = hourofbegintimeam;
	}

	public int getMinofbegintimeam() {
		return minofbegintimeam;
	}

	public void setMinofbegintimeam(int minofbegintimeam) {
		this.minofbegintimeam = minofbegintimeam;
	}

	public int getHourofendtimeam() {
		return hourofendtimeam;
	}

	public void setHourofendtimeam(int hourofendtimeam) {
		this.hourofendtimeam = hourofendtimeam;
	}

	public int getMinofendtimeam() {
		return minofendtimeam;
	}

	public void setMinofendtimeam(int minofendtimeam) {
		this.minofendtimeam = minofendtimeam;
	}

	public int getHourofbegintimepm() {
		return hourofbegintimepm;
	}

	public void setHourofbegintimepm(int hourofbegintimepm) {
		this.hourofbegintimepm = hourofbegintimepm;
	}

	public int getMinofbegintimepm() {
		return minofbegintimepm;
	}

	public void setMinofbegintimepm(int minofbegintimepm) {
		this.minofbegintimepm = minofbegintimepm;
	}

	public int getHourofendtimepm() {
		return hourofendtimepm;
	}

	public void setHourofendtimepm(int hourofendtimepm) {
		this.hourofendtimepm = hourofendtimepm;
	}

	public int getMinofendtimepm() {
		return minofendtimepm;
	}

	public void setMinofendtimepm(int minofendtimepm) {
		this.minofendtimepm = minofendtimepm;
	}

}
