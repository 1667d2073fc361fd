/*
 * Maps the stored handling-result codes "0", "1" and "2" to failure, success and disabled. Each
 * constant's localized name is looked up through its bridge on every getName call.
 */
package kd.ssc.monitor;

import kd.ssc.enums.MultiLangEnumBridge;

public enum ExceptionHandlingResultEnum {

	FAILURE("0",new MultiLangEnumBridge("失败","ExceptionStatusEnum_0","ssc-task-common")),
	SUCCESS("1",new MultiLangEnumBridge("成功","ExceptionStatusEnum_1","ssc-task-common")),
	DISABLED("2",new MultiLangEnumBridge("禁用","ExceptionStatusEnum_1","ssc-task-common"));

	private String value;

	private MultiLangEnumBridge bridge = null;

	ExceptionHandlingResultEnum(String value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Linear scan over the constants; an unknown or null code returns null, so callers must check
	 * the result before use.
	 */
	public static ExceptionHandlingResultEnum getExceptionStatus(String value) {
		for (ExceptionHandlingResultEnum exceptionHandlingResult : ExceptionHandlingResultEnum.values()) {
			if (exceptionHandlingResult.getValue().equals(value)) {
				return exceptionHandlingResult;
			}
		}
		return null;
	}
}
