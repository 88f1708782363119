/*
 * Returns every top-level comment of one project, without paging, each with its replies attached.
 * execute filters comments by superId "-1" and the requested projectId, sorted by createTime
 * ascending. For each one, buildAnswers queries rows whose superId equals that comment's id and
 * stores them as a JSON array string under "answers". The list goes out under
 * "projectCommentList". Unlike the paged variant, an empty result still ends in success, with an
 * empty list.
 */
package com.privania.investment.project.comment;

import com.privania.entity.ProjectComment;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.condition.Order;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.enumeration.OrderEnum;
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
 * 查询项目评论列表<br>
 * 
 */
@ServiceConfig(act = "inquireProjectCommentList", importantParameters = { "encryptType","projectId" },
		requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseEncrypt = CryptEnum.PLAIN,responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON, 
		terminalType = TerminalTypeEnum.WEB,requireLogin = LoginEnum.NOT_REQUIRE,
		returnParameters = {"projectCommentId","projectCommentContent",
		 "projectId","projectCommentType","superId","userId","userName","createTime","proccessStatus","operatorId","operatorName","answers"},
		description = "查询项目评论列表",
		validateParameters = { 
				@Field(fieldName = "session",fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
				@Field(fieldName="projectId",fieldType = FieldTypeEnum.BIG_INT, description = "评论项目id")  
				})
public class InquireProjectCommentListService implements Service {
	
	private Logger logger = LogFactory.getInstance().getLogger(InquireProjectCommentListService.class);
	
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The session is dropped only from a logged copy; the original parameter map is left
		// intact.
		if(logger.isDebugEnabled())
		{
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		EntityDao<ProjectComment> entityDAO = applicationContext.getEntityDAO("projectComment");
		Condition superIdCondition = new Condition("superId", ConditionTypeEnum.EQUAL, "-1");
		// The projectId string is passed through unparsed from the request.
		Condition projectIdCondition = new Condition("projectId", ConditionTypeEnum.EQUAL, parameters.get("projectId"));
		List<Condition> conditionList = new ArrayList<Condition>(2);
		conditionList.add(superIdCondition);
		conditionList.add(projectIdCondition);
		List<Order> orderList = new ArrayList<Order>();
		Order order = new Order("createTime", OrderEnum.ASC);
		orderList.add(order);
		// With no page arguments, every matching top-level comment for the project is loaded at
		// once.
		List<ProjectComment> entityList = entityDAO.inquireByCondition(conditionList,orderList);
		// Only a null list is a failure. An empty list falls through and yields an empty
		// projectCommentList with success.
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		List<Map> projectCommentList = new ArrayList<Map>(entityList.size());
		for (ProjectComment pc : entityList) {
			Map<String, String> projectCommentMap = pc.toMap();
			// One extra query per top-level comment: a project with 5 of them costs 6 DAO calls.
			buildAnswers(entityDAO,pc.getProjectCommentId(),projectCommentMap);
			projectCommentList.add(projectCommentMap);
		}
		Map rstMap = new HashMap();
		rstMap.put("projectCommentList", projectCommentList);
		// No count or total pages are set, since this response type is not paged.
		applicationContext.setListMapData(rstMap);
		applicationContext.success();
	}
	
	// Collects every row whose superId is this comment's id, whatever its type, and writes them
	// into the caller's map as a JSON string under "answers".
	private void buildAnswers(EntityDao<ProjectComment> entityDAO,long projectCommentId,
			Map<String, String> projectCommentMap)
	{
		Condition condition = new Condition("superId", ConditionTypeEnum.EQUAL, String.valueOf(projectCommentId));
		List<Condition> conditionList = new ArrayList<Condition>(1);
		conditionList.add(condition);
		List<ProjectComment> pcList = entityDAO.inquireByCondition(conditionList);
		projectCommentMap.put("answers", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(pcList)));
	}

}
