/*
 * Holds one account of a user: number, type code, status code and a double balance. The tests
 * count an account as balance, award or frozen according to its type and status.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

/**
 * 用户账户, a row of table userAccount.
 */
public class UserAccount extends Entity {
	private long accountId;
	private long userId;
	private String accountNo;
	private int accountType;
	private int accountStatus;
	private double accountBalance;

	public long getAccountId() {
		return accountId;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public int getAccountType() {
		return accountType;
	}

	public double getAccountBalance() {
		return accountBalance;
	}
}
