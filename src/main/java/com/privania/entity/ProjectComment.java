/*
 * Holds a project comment or an answer to one: superId points an answer at the comment it replies
 * to. Each record also keeps the writer, a type code, and a processing status with its operator.
 * Only the id has a getter.
 */
package com.privania.entity;

import com.framework.entity.pojo.Entity;

import java.util.Date;

/**
 * 项目评论, a row of table projectComment.
 */
public class ProjectComment extends Entity {
	private long projectCommentId;
	private String projectCommentContent;
	private long projectId;
	private int projectCommentType;
	private long superId;
	private long userId;
	private String userName;
	private Date createTime;
	private int proccessStatus;
	private long operatorId;
	private String operatorName;

	public long getProjectCommentId() {
		return projectCommentId;
	}
}
