/*
 * Holds a loan request: amount and period as whole numbers, usage and source text, and a submit
 * time. It belongs to a company through companyId and declares no accessors.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 融资申请, a row of table financeApplication.
 */
public class FinanceApplication extends Entity {
	private long financeApplicationId;
	private long companyId;
	private long loadMoneyAmount;
	private long loadMoneyPeriod;
	private String loadMoneyUsage;
	private String lendMoneySource;
	private Date submitTime;
	private Date createTime;
}
