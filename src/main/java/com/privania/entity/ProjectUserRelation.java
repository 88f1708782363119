/*
 * Records one user's direct investment in a project: the invested amount, a pre-investment figure,
 * a status code, two claim amounts, an agreement link and a creation time. Getters expose the ids,
 * amounts and createTime. All amounts are whole longs.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 用户直投, a row of table projectUserRelation.
 */
public class ProjectUserRelation extends Entity {
	private long projectUserRelationId;
	private long projectId;
	private long userId;
	private long investmentAmount;
	private long preInverstmentAmount;
	private int investmentStatus;
	private long claimsAmount;
	private long currentClaimAmount;
	private String agreementURL;
	private Date createTime;

	public long getProjectUserRelationId() {
		return projectUserRelationId;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getUserId() {
		return userId;
	}

	public long getInvestmentAmount() {
		return investmentAmount;
	}

	public long getClaimsAmount() {
		return claimsAmount;
	}

	public long getCurrentClaimAmount() {
		return currentClaimAmount;
	}

	public Date getCreateTime() {
		return createTime;
	}
}
