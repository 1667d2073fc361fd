/*
 * Carries one bill type's custom filter settings, namely the bill filter JSON, the credit-level
 * filter JSON and a bill system value, each with a plain getter and setter.
 */
package kd.ssc.task.dis;

public class BillTypeCusFilterPojo {

	/**
	 * Stays -1 until setBillType stores a real id.
	 */
	private long billType = -1;
	private String filterrulejson;
	private String applycreditleveljoson;
	private String billSys;

	public String getBillSys() {
		return billSys;
	}

	public void setBillSys(String billSys) {
		this.billSys = billSys;
	}

	public long getBillType() {
		return billType;
	}

	public void setBillType(long taskType) {
		this.billType = taskType;
	}

	public String getFilterrulejson() {
		return filterrulejson;
	}

	public void setFilterrulejson(String filterrulejson) {
		this.filterrulejson = filterrulejson;
	}

	public String getApplycreditleveljoson() {
		return applycreditleveljoson;
	}

	public void setApplycreditleveljoson(String applycreditleveljoson) {
		this.applycreditleveljoson = applycreditleveljoson;
	}

}
