/*
 * Mutable bean carrying one recalculation exception record, whose setters accept any value without
 * checks. basedataType is plain text rather than an AchieveExpEnum, so it holds whatever string is
 * set, including values outside the enum.
 */
package kd.ssc.task.formplugin.pojo.achieve;

import java.util.Date;

/**
 * 一条绩效重算异常记录，字段与 ssc_achieveexception 一一对应：共享中心、基础数据类型
 * （AchieveExpEnum 的取值）、重算状态、重算次数、日志、创建与修改日期。
 */
public class AchieveExpInfo {

	private Long sscId;
	private String basedataType;
	private String status;
	/**
	 * A primitive int that starts at 0 in a new object, while every other field starts null.
	 */
	private int count;
	private String logDetail;
	private Date createDate;
	private Date modifyDate;

	public Long getSscId() {
		return sscId;
	}

	public void setSscId(Long sscId) {
		this.sscId = sscId;
	}

	public String getBasedataType() {
		return basedataType;
	}

	public void setBasedataType(String basedataType) {
		this.basedataType = basedataType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLogDetail() {
		return logDetail;
	}

	public void setLogDetail(String logDetail) {
		this.logDetail = logDetail;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
}
