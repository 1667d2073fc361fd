/*
 * Maps the stored exception status codes "A", "B" and "C" to unprocessed, processed and disabled,
 * with localized names from ssc-task-common.
 */
package kd.ssc.monitor;

import kd.ssc.enums.MultiLangEnumBridge;

public enum ExceptionStatusEnum {

	UN_PROCESSED("A",new MultiLangEnumBridge("未处理","ExceptionStatusEnum_0","ssc-task-common")),
	PROCESSED("B",new MultiLangEnumBridge("已处理","ExceptionStatusEnum_1","ssc-task-common")),
	DISABLED("C",new MultiLangEnumBridge("已禁用","ExceptionStatusEnum_1","ssc-task-common"));

	private String value;

	private MultiLangEnumBridge bridge = null;

	ExceptionStatusEnum(String value, MultiLangEnumBridge bridge) {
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
	 * Scans every constant with case-sensitive matching; any other code, including null, returns
	 * null.
	 */
	public static ExceptionStatusEnum getExceptionStatus(String value) {
		for (ExceptionStatusEnum exceptionStatus : ExceptionStatusEnum.values()) {
			if (exceptionStatus.getValue().equals(value)) {
				return exceptionStatus;
			}
		}
		return null;
	}
}
