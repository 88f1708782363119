/*
 * Holds the company details sent with a finance application. Only the id is readable here, and
 * FinanceApplication.companyId joins back to it.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 公司, a row of table company.
 */
public class Company extends Entity {
	private long companyId;
	private String companyName;
	private String companyCode;
	private String companyCorporate;
	private String corporateIDNo;
	private String companyTel;
	private String companyAddress;
	private Date createTime;

	public long getCompanyId() {
		return companyId;
	}
}
