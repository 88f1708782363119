// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.condition;

import com.framework.entity.enumeration.ConditionChoiceTypeEnum;
import com.framework.entity.enumeration.ConditionTypeEnum;

/** One "field operator value" test of a WHERE clause; an OR condition is joined by OR to the next one. */
public class Condition {
	private final String field;
	private final ConditionTypeEnum type;
	private final String value;
	private final ConditionChoiceTypeEnum choiceType;

	public Condition(String field, ConditionTypeEnum type, String value) {
		this(field, type, value, null);
	}

	public Condition(String field, ConditionTypeEnum type, String value, ConditionChoiceTypeEnum choiceType) {
		this.field = field;
		this.type = type;
		this.value = value;
		this.choiceType = choiceType;
	}

	public String getField() {
		return field;
	}

	public ConditionTypeEnum getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isOr() {
		return ConditionChoiceTypeEnum.OR == choiceType;
	}
}
