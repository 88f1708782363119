/*
 * Records an interest amount a user is due in a given month from a direct investment or a claim
 * subscription, tagged with an account and a type. The tests write expectedInterestMonth in
 * yyyyMMdd form, and getters expose the id, amount and month.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 预期收益, a row of table expectedInterest.
 */
public class ExpectedInterest extends Entity {
	private long expectedInterestId;
	private long projectId;
	private long projectUserRelationId;
	private long claimsUserRelationId;
	private long userId;
	private String accountNo;
	private double expectedInterestAmount;
	private long expectedInterestMonth;
	private int expectedInterestType;
	private Date createTime;

	public long getExpectedInterestId() {
		return expectedInterestId;
	}

	public double getExpectedInterestAmount() {
		return expectedInterestAmount;
	}

	public long getExpectedInterestMonth() {
		return expectedInterestMonth;
	}
}
