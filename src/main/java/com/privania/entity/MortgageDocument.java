/*
 * Holds one file attached to a mortgage through mortgageId, with a name, a type code and a URL. No
 * accessors are declared.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 抵押附件, a row of table mortgageDocument.
 */
public class MortgageDocument extends Entity {
	private long mortgageDocumentId;
	private long mortgageId;
	private String mortgageDocumentName;
	private int mortgageDocumentType;
	private String mortgageDocumentURL;
	private Date createTime;
}
