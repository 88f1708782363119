// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.enumeration;

public enum ConditionTypeEnum {
	EQUAL("="), GRATE(">"), GRATE_EQUAL(">="), LESS_EQUAL("<="), LIKE("LIKE"), IN("IN");

	private final String operator;

	ConditionTypeEnum(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}
}
