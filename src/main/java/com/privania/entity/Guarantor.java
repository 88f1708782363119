/*
 * Holds a guarantor's name, description, agreement and advice text. Only guarantorId is readable,
 * the key that documents, mortgages and project links refer to.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 担保公司, a row of table guarantor.
 */
public class Guarantor extends Entity {
	private long guarantorId;
	private String guarantorName;
	private String guarantorDesc;
	private String guarantorAgreenment;
	private String guarantorAdvice;
	private Date createTime;

	public long getGuarantorId() {
		return guarantorId;
	}
}
