/*
 * Holds one user's automatic-investment settings, linked by userId: an amount with a type code, a
 * minimum amount, and lending-rate and lending-day bounds. These settings are kept as text, and no
 * accessors are declared here.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 自动投资, a row of table autoInvestment.
 */
public class AutoInvestment extends Entity {
	private long autoInvestmentId;
	private String autoInvestmentAmount;
	private int autoInvestmentAmountType;
	private String autoMinInvestmentAmount;
	private String autoMinLendingRate;
	private String autoMaxLendingRate;
	private long userId;
	private String autoMinLendingDays;
	private String autoMaxLendingDays;
	private String autoLendingMoneyWay;
	private Date createTime;
}
