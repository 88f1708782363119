/*
 * Inserts a new project comment for the logged-in user from an AES-encrypted request. execute
 * removes projectCommentId, proccessStatus, operatorId and operatorName from the request map. It
 * sets userId and userName from the login context and createTime from DateTimeUtils.currentDay,
 * then hands the map to entityDAO.insert. Fields such as projectCommentType and superId pass
 * through as sent, so the request's own values decide whether the new row is a question or an
 * answer. A null insert result raises RollBackException.
 */
package com.privania.investment.project.comment;

import com.privania.entity.ProjectComment;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 新增项目评论<br>
 * 
 */
@ServiceConfig(act = "insertProjectComment", importantParameters = { "session", "encryptType","projectId","projectCommentContent" },
		requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseEncrypt = CryptEnum.PLAIN,responseType = ResponseTypeEnum.NO_DATA_JSON, 
		terminalType = TerminalTypeEnum.WEB,requireLogin = LoginEnum.REQUIRE,
		description = "新增项目评论",
		validateParameters = { 
				@Field(fieldName = "projectCommentId", fieldType = FieldTypeEnum.BIG_INT, description = "项目评论id" ),
				@Field(fieldName = "projectCommentContent", fieldType = FieldTypeEnum.CHAR128, description = "项目评论的内容" ),
				@Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "评论项目id" ),
				@Field(fieldName = "projectCommentType", fieldType = FieldTypeEnum.TYINT, description = "评论的类型1-问题 2-回答" ),
				@Field(fieldName = "superId", fieldType = FieldTypeEnum.BIG_INT, description = "父id默认-1 根节点 " ),
				@Field(fieldName = "proccessStatus", fieldType = FieldTypeEnum.TYINT, description = "处理状态1-未处理 0-已经处理" ),
				@Field(fieldName = "operatorId", fieldType = FieldTypeEnum.BIG_INT, description = "操作人id" ),
				@Field(fieldName = "operatorName", fieldType = FieldTypeEnum.CHAR36, description = "操作人名称" ),
				@Field(fieldName = "session",fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") 
				})
public class InsertProjectCommentService implements Service {
	
	// Used only for the debug dump of the incoming parameters.
	private Logger logger = LogFactory.getInstance().getLogger(InsertProjectCommentService.class);
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// Logged before the removals below, so the debug output shows the request as received,
		// less the session.
		if(logger.isDebugEnabled())
		{
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		// The keys are removed from the map itself, so the request can never supply the new row's
		// id, status or operator, even if the client sends them.
		parameters.remove("projectCommentId");
		parameters.remove("proccessStatus");
		parameters.remove("operatorId");
		parameters.remove("operatorName");
		// The author is taken from the login context; the put calls below replace any userId or
		// userName sent by the client.
		long userId = applicationContext.getUserId();
		String userName = applicationContext.getUserName();
		parameters.put("userId",String.valueOf(userId));
		parameters.put("userName",userName);
		// createTime is set on the server, so the client cannot choose the timestamp.
		parameters.put("createTime", DateTimeUtils.currentDay());
		EntityDao<ProjectComment> entityDAO = applicationContext.getEntityDAO("projectComment");
		// The whole remaining parameter map, including projectId, projectCommentContent and any
		// superId or projectCommentType, is passed to insert.
		ProjectComment entity = entityDAO.insert(parameters);
		// A null entity means the insert did not produce a row, and the work is rolled back.
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		// The response type is NO_DATA_JSON, so success returns no row data to the caller.
		applicationContext.success();
	}

}
