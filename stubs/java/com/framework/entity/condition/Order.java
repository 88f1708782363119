// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.condition;

import com.framework.entity.enumeration.OrderEnum;

public class Order {
	private final String field;
	private final OrderEnum order;

	public Order(String field, OrderEnum order) {
		this.field = field;
		this.order = order;
	}

	public String getField() {
		return field;
	}

	public OrderEnum getOrder() {
		return order;
	}
}
