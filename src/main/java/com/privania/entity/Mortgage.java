/*
 * Holds a pledge backing a project: content, amount, validity window and guarantor, with the
 * guarantor's name kept alongside guarantorId. Only mortgageId is readable, the key that
 * MortgageDocument refers to.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 抵押, a row of table mortgage.
 */
public class Mortgage extends Entity {
	private long mortgageId;
	private String mortgageContent;
	private long projectId;
	private long guarantorId;
	private String guarantorName;
	private long mortgageAmount;
	private Date mortgageStartDateTime;
	private Date mortgageEndDateTime;
	private Date createTime;

	public long getMortgageId() {
		return mortgageId;
	}
}
