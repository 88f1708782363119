/*
 * Records one movement on a user's account: two type codes, amount, fee and balance as doubles, a
 * summary, the project or claim involved, a status, the trade time and the operator name. No
 * accessors are declared.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 交易流水, a row of table tradeFlow.
 */
public class TradeFlow extends Entity {
	private long tradeFlowId;
	private long userId;
	private String operatorName;
	private int tradeFlowType;
	private int tradeType;
	private double balance;
	private String tradeFlowAbstract;
	private double tradeFlowAmount;
	private double feeAmount;
	private long projectId;
	private long claimsId;
	private int tradeFlowStatus;
	private Date tradeFlowTime;
	private Date createTime;
}
