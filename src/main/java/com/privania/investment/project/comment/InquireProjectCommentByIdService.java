/*
 * Returns one comment, looked up by projectCommentId, together with its answers. execute builds a
 * primary key from the request parameter and loads the row. A missing row raises
 * RollBackException. It then queries rows whose superId is the loaded comment's id and whose
 * projectCommentType is "2". Those rows are attached to the comment's map as a JSON array string
 * under "answers", and the map becomes the single-object response data.
 */
package com.privania.investment.project.comment;

import com.privania.entity.ProjectComment;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.ConverterUtils;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询项目评论详细内容<br>
 * 
 */
@ServiceConfig(act = "inquireProjectCommentById", importantParameters = { "encryptType","projectCommentId" },
		requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseEncrypt = CryptEnum.PLAIN,responseType = ResponseTypeEnum.MAP_DATA_JSON, requireLogin = LoginEnum.NOT_REQUIRE,
		terminalType = TerminalTypeEnum.WEB,returnParameters = {"projectCommentId","projectCommentContent",
		 "projectId","projectCommentType","superId","userId","userName","createTime","proccessStatus","operatorId","operatorName","answers"}, 
		description = "查询项目评论详细内容",
		validateParameters = { 
				@Field(fieldName = "projectCommentId", fieldType = FieldTypeEnum.BIG_INT, description = "项目评论id" ),
				@Field(fieldName = "projectCommentContent", fieldType = FieldTypeEnum.CHAR128, description = "项目评论的内容" ),
				@Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "评论项目id" ),
				@Field(fieldName = "projectCommentType", fieldType = FieldTypeEnum.TYINT, description = "评论的类型1-问题 2-回答" ),
				@Field(fieldName = "superId", fieldType = FieldTypeEnum.BIG_INT, description = "父id默认-1 根节点 " ),
				@Field(fieldName = "userId", fieldType = FieldTypeEnum.BIG_INT, description = "评论人id" ),
				@Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR11, description = "评论人姓名" ),
				@Field(fieldName = "createTime", fieldType = FieldTypeEnum.DATETIME, description = "评论或者回答的时间" ),
				@Field(fieldName = "proccessStatus", fieldType = FieldTypeEnum.TYINT, description = "处理状态1-未处理 0-已经处理" ),
				@Field(fieldName = "operatorId", fieldType = FieldTypeEnum.BIG_INT, description = "操作人id" ),
				@Field(fieldName = "operatorName", fieldType = FieldTypeEnum.CHAR36, description = "操作人名称" ),
				@Field(fieldName = "session",fieldType = FieldTypeEnum.CHAR1024, description = "session类型"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") 
				})
public class InquireProjectCommentByIdService implements Service {
	// Used only for the debug dump of request parameters.
	private Logger logger = LogFactory.getInstance().getLogger(InquireProjectCommentByIdService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The copy keeps the session out of the log without altering the parameters used for the
		// lookup.
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		PrimaryKey primaryKey = new PrimaryKey();
		// String.valueOf turns a missing projectCommentId into the text "null", so the lookup runs
		// with that key instead of failing here.
		primaryKey.putKeyField("projectCommentId", String.valueOf(parameters.get("projectCommentId")));
		EntityDao<ProjectComment> entityDAO = applicationContext.getEntityDAO("projectComment");
		// inqurieByKey loads at most one comment for the key; the null check below covers the case
		// where nothing is found.
		ProjectComment pc = entityDAO.inqurieByKey(primaryKey);
		// Rolling back here means no answers query runs and no data is set when the id matches no
		// row.
		if (null == pc) {
			throw new RollBackException("操作失败");
		}
		// The child condition uses the loaded entity's id rather than the raw request string, so
		// it always matches the stored key format.
		Condition superIdCondt = new Condition("superId", ConditionTypeEnum.EQUAL, 
				String.valueOf(pc.getProjectCommentId()));
		// Per the field description, type 2 marks an answer, so other child rows that share this
		// superId are left out of "answers".
		Condition typeCondt = new Condition("projectCommentType",ConditionTypeEnum.EQUAL,"2");
		List<Condition> conditionList = new ArrayList<Condition>(2);
		conditionList.add(superIdCondt);
		conditionList.add(typeCondt);
		List<ProjectComment> pcList = entityDAO.inquireByCondition(conditionList);
		// The entity map is built first and "answers" is added to it, so the response carries all
		// entity fields plus that one extra key.
		Map<String, String> projectCommentMap = pc.toMap();
		projectCommentMap.put("answers", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(pcList)));
		// A single map is set, which matches the MAP_DATA_JSON response type rather than a list.
		applicationContext.setMapData(projectCommentMap);
		applicationContext.success();
	}

}
