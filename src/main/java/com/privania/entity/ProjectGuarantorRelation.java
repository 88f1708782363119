/*
 * Pairs one project with one guarantor. Only guarantorId is readable, so a project's guarantors
 * can be found from these rows.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

/**
 * 项目担保关系, a row of table projectGuarantorRelation.
 */
public class ProjectGuarantorRelation extends Entity {
	private long projectGuarantorRelationId;
	private long projectId;
	private long guarantorId;

	public long getGuarantorId() {
		return guarantorId;
	}
}
