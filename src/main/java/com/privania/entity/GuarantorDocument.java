/*
 * Holds one file attached to a guarantor through guarantorId, with a name, a type code and a URL.
 * No accessors are declared.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 担保公司附件, a row of table guarantorDocument.
 */
public class GuarantorDocument extends Entity {
	private long guarantorDocumentId;
	private long guarantorId;
	private String guarantorDocumentName;
	private int guarantorDocumenType;
	private String guarantorDocumentURL;
	private Date createTime;
}
