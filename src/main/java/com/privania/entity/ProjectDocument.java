/*
 * Holds one file attached to a project through projectId, with a name, URL and type code. No
 * accessors are declared.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 项目附件, a row of table projectDocument.
 */
public class ProjectDocument extends Entity {
	private long projectDocumentId;
	private long projectId;
	private String projectDocumentName;
	private String projectDocumentURL;
	private int projectDocumentType;
	private Date createTime;
}
