/*
 * Holds the quality-check filter settings: a bill filter object, credit-side filter parameters as
 * a JSON string, and an application object, each read and written through plain getters and
 * setters with no checks or defaults.
 */
package kd.ssc.task.common.quality;

import kd.bos.entity.filter.FilterObject;

/**
 * 保存质检侧的过滤信息的实体pojo
 */
public class QualityFilterPojo {

	/**
	 * 单据的过滤条件
	 */
	private FilterObject billFilterObject;

	/**
	 * 信用侧的过滤参数，json格式
	 */
	private String creditFilterJson;

	/**
	 * 应用对象
	 */
	private String appObj;



	public String getCreditFilterJson() {
		return creditFilterJson;
	}

	public void setCreditFilterJson(String creditFilterJson) {
		this.creditFilterJson = creditFilterJson;
	}

	public String getAppObj() {
		return appObj;
	}

	public void setAppObj(String appObj) {
		this.appObj = appObj;
	}

	public FilterObject getBillFilterObject() {
		return billFilterObject;
	}

	/**
	 * Keeps the reference it is given, so later changes to the passed FilterObject show through
	 * the getter.
	 */
	public void setBillFilterObject(FilterObject billFilterObject) {
		this.billFilterObject = billFilterObject;
	}
}
