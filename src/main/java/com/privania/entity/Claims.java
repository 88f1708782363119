/*
 * Holds one claim offered for sale, linked to its project, seller and source direct investment,
 * with a rate, end date, allowance, progress and amounts. Getters expose the ids and figures that
 * other code reads. Amounts are whole longs, while the rate, allowance and progress are doubles.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 债权转让, a row of table claims.
 */
public class Claims extends Entity {
	private long claimsId;
	private long projectId;
	private long userId;
	private long projectUserRelationId;
	private double annualizedReturnRate;
	/**
	 * The tests show that the signed-in claims list counts a claim as complete once this date has
	 * passed.
	 */
	private Date claimsEndDate;
	private double allowance;
	private long claimsAmount;
	private double claimsProgress;
	private long currentClaimAmount;
	private Date createTime;

	public long getClaimsId() {
		return claimsId;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getUserId() {
		return userId;
	}

	public long getProjectUserRelationId() {
		return projectUserRelationId;
	}

	public double getAnnualizedReturnRate() {
		return annualizedReturnRate;
	}

	public double getAllowance() {
		return allowance;
	}

	public long getClaimsAmount() {
		return claimsAmount;
	}

	public long getCurrentClaimAmount() {
		return currentClaimAmount;
	}
}
