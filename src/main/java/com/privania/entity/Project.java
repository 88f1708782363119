/*
 * Holds one loan project as investors see it: name and code, rate, target and raised amounts, the
 * smallest bid and its step, a status, the lending window and descriptive text. Getters cover the
 * figures, dates and URL that other code reads, while the company and description text fields have
 * none here. Amounts are whole longs, and the rate and progress are doubles.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 项目, a row of table project.
 */
public class Project extends Entity {
	private long projectId;
	private String projectName;
	private String projectCode;
	/**
	 * In the tests, this date ends each interest schedule that starts today. Both deadline counts
	 * measure from lendStartDate to this date, as whole days and as whole months.
	 */
	private Date lendMoneyDate;
	private int lendMoneyWay;
	/**
	 * This rate is a fraction: the tests price Alpha's schedule as amount × 0.12 × days / 365.
	 */
	private double annualizedReturnRate;
	private long loadMoneyAmount;
	private double loadMoneyProgress;
	private long currentLoadMoneyAmount;
	private long needLoadMoneyAmount;
	private long minLendMoneyAmount;
	private long minIncreamentAmount;
	private int projectStatus;
	private Date lendStartDate;
	private Date effectiveStartTime;
	private Date effectiveEndTime;
	private String projectDesc;
	private String guarantorAdvice;
	private String companyCredit;
	private String companyBackground;
	private String companyInfo;
	private String companyOperatingStatus;
	private String projectURL;
	private long svn;
	private Date createTime;

	public long getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public Date getLendMoneyDate() {
		return lendMoneyDate;
	}

	public double getAnnualizedReturnRate() {
		return annualizedReturnRate;
	}

	public long getLoadMoneyAmount() {
		return loadMoneyAmount;
	}

	public long getCurrentLoadMoneyAmount() {
		return currentLoadMoneyAmount;
	}

	public long getNeedLoadMoneyAmount() {
		return needLoadMoneyAmount;
	}

	public long getMinLendMoneyAmount() {
		return minLendMoneyAmount;
	}

	public long getMinIncreamentAmount() {
		return minIncreamentAmount;
	}

	public Date getLendStartDate() {
		return lendStartDate;
	}

	public String getProjectURL() {
		return projectURL;
	}

	public long getSvn() {
		return svn;
	}
}
