/*
 * Serves one page of a project's top-level comments, each with its replies attached. execute reads
 * the request map and runs a paged query filtered by superId "-1" and the requested projectId,
 * sorted by createTime ascending. For each row on the page, buildAnswers runs a second query for
 * rows whose superId equals that comment's id and stores them as a JSON array string under
 * "answers". The maps are returned under "projectCommentList" along with the total count and total
 * pages. An empty page ends with noData instead of success.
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
import com.framework.entity.pojo.PageModel;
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
 * 项目评论模块<br>
 * 
 */
@ServiceConfig(act = "inquirePageProjectCommentList", importantParameters = { "pageCount",
		"pageNo","projectId", "encryptType" },
		requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseEncrypt = CryptEnum.PLAIN,responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON_PAGE, 
		terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.NOT_REQUIRE,
		returnParameters = {"projectCommentId","projectCommentContent",
		 "projectId","projectCommentType","superId","userId","userName","createTime","proccessStatus","operatorId","operatorName","answers"},
		description = "分页查询项目评论列表",
		validateParameters = { 
				@Field(fieldName="pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数" ),
				@Field(fieldName="pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数" ),
				@Field(fieldName = "session",fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
				@Field(fieldName="projectId",fieldType = FieldTypeEnum.BIG_INT, description = "评论项目id") 
				})
public class InquirePageProjectCommentListService implements Service {
	
	private Logger logger = LogFactory.getInstance().getLogger(InquirePageProjectCommentListService.class);
	
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The log gets a copy of the map, so dropping the session from the log leaves the
		// parameters that execute reads below unchanged.
		if(logger.isDebugEnabled())
		{
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		// Both values stay Strings until Integer.parseInt at the page query, so a missing or
		// non-numeric pageNo or pageCount throws NumberFormatException there.
		String pageCount = parameters.get("pageCount");
		String pageNo = parameters.get("pageNo");
		EntityDao<ProjectComment> entityDAO = applicationContext.getEntityDAO("projectComment");
		//分页查询一级评论
		Condition superIdCondition = new Condition("superId", ConditionTypeEnum.EQUAL, "-1");
		// The projectId string goes to the condition exactly as received; it is not parsed or
		// checked here.
		Condition projectIdCondition = new Condition("projectId", ConditionTypeEnum.EQUAL, parameters.get("projectId"));
		List<Condition> conditionList = new ArrayList<Condition>(2);
		conditionList.add(superIdCondition);
		conditionList.add(projectIdCondition);
		List<Order> orderList = new ArrayList<Order>();
		// Ascending createTime puts the oldest top-level comments first within each page.
		Order order = new Order("createTime", OrderEnum.ASC);
		orderList.add(order);
		// Arguments are page number, then page size: pageNo "2" and pageCount "10" become
		// inquirePageByCondition(conditionList, 2, 10, orderList).
		PageModel entityPageModel = entityDAO.inquirePageByCondition(conditionList,Integer.parseInt(pageNo), 
				Integer.parseInt(pageCount),orderList);
		List<ProjectComment> entityList = entityPageModel.getDataList();
		// A null data list is treated as a failed query and rolls back with an error. An empty
		// list is a normal outcome that is handled just below.
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		else if (entityList.isEmpty()) {
			// Returning here skips setCount and setTotalPage, so a page with no rows reports no
			// data rather than an empty list with totals.
			applicationContext.noData();
			return;
		}
		List<Map> projectCommentList = new ArrayList<Map>(entityList.size());
		for (ProjectComment pc : entityList) {
			Map<String, String> projectCommentMap = pc.toMap();
			// Each top-level comment costs one more query, so a page of 10 comments makes 11 DAO
			// calls in all.
			buildAnswers(entityDAO,pc.getProjectCommentId(),projectCommentMap);
			projectCommentList.add(projectCommentMap);
		}
		Map rstMap = new HashMap();
		rstMap.put("projectCommentList", projectCommentList);
		applicationContext.setListMapData(rstMap);
		// The count and total pages come from the page model, not from the list size, so they
		// describe every matching top-level comment and not just this page.
		applicationContext.setCount(entityPageModel.getTotalCount());
		applicationContext.setTotalPage(entityPageModel.getTotalPage());
		applicationContext.success();
	}
	
	// Selects children by superId alone, with no filter on projectCommentType, so any row pointing
	// at this comment is included. The result is written into the caller's map under "answers".
	private void buildAnswers(EntityDao<ProjectComment> entityDAO,long projectCommentId,
			Map<String, String> projectCommentMap)
	{
		Condition condition = new Condition("superId", ConditionTypeEnum.EQUAL, String.valueOf(projectCommentId));
		List<Condition> conditionList = new ArrayList<Condition>(1);
		conditionList.add(condition);
		List<ProjectComment> pcList = entityDAO.inquireByCondition(conditionList);
		// The replies are serialized to a JSON string, because the comment map only holds String
		// values.
		projectCommentMap.put("answers", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(pcList)));
	}


}
