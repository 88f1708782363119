/*
 * Records interest paid to a user from a project investment for a month. The tests write
 * interestMonth in yyyyMMdd form, and only the amount and month have getters.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 收益流水, a row of table interestFlow.
 */
public class InterestFlow extends Entity {
	private long interestFlowId;
	private long userId;
	private long projectId;
	private long projectUserRelationId;
	private double interestAmount;
	private long interestMonth;
	private int interestType;
	private Date createTime;

	public double getInterestAmount() {
		return interestAmount;
	}

	public long getInterestMonth() {
		return interestMonth;
	}
}
