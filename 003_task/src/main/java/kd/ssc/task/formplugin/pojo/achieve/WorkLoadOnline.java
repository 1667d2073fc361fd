/*
 * Collects one task's workload figures and turns them into a platform entity. The figures are the
 * ids of the ssc, bill type, org, group, handler and task type, plus a bill number, completion
 * time, attribute, coefficient, task count and standard number. getDynamicObject is the only
 * method with logic: it builds a fresh ssc_workloadonline object from these fields and leaves
 * persisting it to the caller.
 */
package kd.ssc.task.formplugin.pojo.achieve;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkLoadOnline {
	private Long taskid;
	private  Long sscid;
	private String billno;
	private Long billtypeid;
	private Date completetime;
	private Long orgid;
	private Long groupid;
	private Long handlerid;
	private Long tasktype;
	private String attribute;
	/**
	 * Kept as a BigDecimal and copied to the entity unchanged; no rounding or scale is applied
	 * here.
	 */
	private BigDecimal taskcoefficent;
	private Integer tasknum;
	private BigDecimal standardnum;

	public Long getTaskid() {
		return taskid;
	}

	public void setTaskid(Long taskid) {
		this.taskid = taskid;
	}

	public Long getSscid() {
		return sscid;
	}

	public void setSscid(Long sscid) {
		this.sscid = sscid;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public Long getBilltypeid() {
		return billtypeid;
	}

	public void setBilltypeid(Long billtypeid) {
		this.billtypeid = billtypeid;
	}

	public Date getCompletetime() {
		return completetime;
	}

	public void setCompletetime(Date completetime) {
		this.completetime = completetime;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public Long getGroupid() {
		return groupid;
	}

	public void setGroupid(Long groupid) {
		this.groupid = groupid;
	}

	public Long getHandlerid() {
		return handlerid;
	}

	public void setHandlerid(Long handlerid) {
		this.handlerid = handlerid;
	}

	public Long getTasktype() {
		return tasktype;
	}

	public void setTasktype(Long tasktype) {
		this.tasktype = tasktype;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public BigDecimal getTaskcoefficent() {
		return taskcoefficent;
	}

	public void setTaskcoefficent(BigDecimal taskcoefficent) {
		this.taskcoefficent = taskcoefficent;
	}

	public Integer getTasknum() {
		return tasknum;
	}

	public void setTasknum(Integer tasknum) {
		this.tasknum = tasknum;
	}

	public BigDecimal getStandardnum() {
		return standardnum;
	}

	public void setStandardnum(BigDecimal standardnum) {
		this.standardnum = standardnum;
	}

	/**
	 * Each call creates a new object through BusinessDataServiceHelper.newDynamicObject and copies
	 * all thirteen fields, nulls included, under literal string keys. These keys are spelled like
	 * the fields, including taskcoefficent. Renaming a field does not change its key, and the key
	 * strings must keep matching the entity's property names.
	 */
	public DynamicObject getDynamicObject(){
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ssc_workloadonline");
		dynamicObject.set("taskid",taskid);
		dynamicObject.set("sscid",sscid);
		dynamicObject.set("billno",billno);
		dynamicObject.set("billtypeid",billtypeid);
		dynamicObject.set("completetime",completetime);
		dynamicObject.set("orgid",orgid);
		dynamicObject.set("groupid",groupid);
		dynamicObject.set("handlerid",handlerid);
		dynamicObject.set("tasktype",tasktype);
		dynamicObject.set("attribute",attribute);
		dynamicObject.set("taskcoefficent",taskcoefficent);
		dynamicObject.set("tasknum",tasknum);
		dynamicObject.set("standardnum",standardnum);

		// Nothing is saved here; the returned object exists only in memory until the caller stores
		// it.
		return dynamicObject;
	}
}
