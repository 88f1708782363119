/*
 * Links a subscribing user to a claim held by claimsUserId, with the project, a status code, an
 * agreement link, the amount and a fee. Getters expose the ids and the amount only, and feeAmount
 * is a double.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 债权认购, a row of table claimsUserRelation.
 */
public class ClaimsUserRelation extends Entity {
	private long claimsUserRelationId;
	private long projectId;
	private long claimsUserId;
	private long subscribeUserId;
	private long claimsId;
	private int subscribeStatus;
	private long projectUserRelationId;
	private String agreementURL;
	private long claimsAmount;
	private double feeAmount;
	private Date createTime;

	public long getClaimsUserRelationId() {
		return claimsUserRelationId;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getClaimsId() {
		return claimsId;
	}

	public long getClaimsAmount() {
		return claimsAmount;
	}
}
