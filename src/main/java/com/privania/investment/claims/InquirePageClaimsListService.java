/*
 * Returns one page of the logged-in user's claims. The conditions always include the user id from
 * the context, plus a claimsProgress equality when isComplete is "1". The paged query is run
 * without an order list. Each claim on the page gets its project's name and rate and the server's
 * current day, and the context receives the rows plus the total count and page count. A null
 * result throws RollBackException, and an empty page ends with noData.
 */
package com.privania.investment.claims;

import com.privania.entity.Claims;
import com.privania.entity.Project;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.PageModel;
import com.framework.entity.pojo.PrimaryKey;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询债券转让列表-分页
 * 
 */
@ServiceConfig(act = "inquirePageClaimsList", importantParameters = {
		"session", "pageCount", "pageNo", "encryptType" },minorParameters={"isComplete"}, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON_PAGE, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
				"claimsId", "projectId", "projectName", "userId",
				"annualizedReturnRate", "claimsEndDate", "allowance",
				"claimsAmount", "claimsProgress", "createTime",
				"rawAnnualizedReturnRate", "projectUserRelationId",
				"currentServerTime" },
		description = "分页查询债权转让列表", validateParameters = {
				@Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"),
				@Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
				@Field(fieldName = "isComplete", fieldType = FieldTypeEnum.TYINT, description = "是否完成"),
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class InquirePageClaimsListService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(InquirePageClaimsListService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();// 获取解密后的参数
		// The debug copy lets the session entry be dropped from the log line while the original
		// map still reaches buildCondition.
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}

		// Both values go through Integer.parseInt below, so a non-numeric value throws
		// NumberFormatException before the query. The page number is passed first, then the page
		// size.
		String pageCount = parameters.get("pageCount");
		String pageNo = parameters.get("pageNo");

		EntityDao<Claims> entityDAO = applicationContext
				.getEntityDAO("claims");
		List<Condition> conditionList = buildCondition(parameters,
				applicationContext.getUserId());
		// The three-argument overload takes no order list, unlike the sorted call in the
		// no-session service.
		PageModel entityPageModel = entityDAO.inquirePageByCondition(
				conditionList, Integer.parseInt(pageNo),
				Integer.parseInt(pageCount));
		List<Claims> entityList = entityPageModel.getDataList();
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		// An empty page stops here, so no project lookups run and no count or total page is set.
		if (entityList.isEmpty()) {
			applicationContext.noData();
			return;
		}

		EntityDao<Project> prjDAO = applicationContext
				.getEntityDAO("project");

		List<Map<String, String>> rstList = new ArrayList<Map<String, String>>();
		for (Claims claims : entityList) {
			Map<String, String> claimsMap = claims.toMap();
			String projectId = String.valueOf(claims.getProjectId());
			// A new key per claim keeps each lookup limited to the current claim's projectId.
			PrimaryKey pk = new PrimaryKey();
			pk.putKeyField("projectId", projectId);
			// The project row is used unchecked, so every claim's projectId must resolve to a
			// project.
			Project prj = prjDAO.inqurieByKey(pk);
			claimsMap.put("rawAnnualizedReturnRate", String.valueOf(prj.getAnnualizedReturnRate()));
			claimsMap.put("projectName", prj.getProjectName());
			claimsMap.put("currentServerTime", DateTimeUtils.currentDay());
			rstList.add(claimsMap);
		}

		Map rstMap = new HashMap(2, 1);
		rstMap.put("claimsList", rstList);
		applicationContext.setListMapData(rstMap);
		// The total count and page count come from the same page model as the rows, so they
		// describe the whole filtered set, not just this page.
		applicationContext.setCount(entityPageModel.getTotalCount());
		applicationContext.setTotalPage(entityPageModel.getTotalPage());
		applicationContext.success();
	}

	/**
	 * 构建查询条件
	 * 
	 * @param parameters
	 * @param userId
	 */
	private List<Condition> buildCondition(Map<String, String> parameters,
			long userId) {

		// Example: for user 7 with isComplete "1", the conditions are [userId = 7, claimsProgress
		// = "1"]. With isComplete absent or "0", only [userId = 7] is used. Unlike
		// InquireClaimsListService, the completed filter here has no claimsEndDate condition.
		List<Condition> conditionList = new ArrayList<Condition>(2);
		// 用户id
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, String.valueOf(userId));
		conditionList.add(condition);
		
		// containsKey is checked before equals, but equals alone would also reject a missing key,
		// since "1".equals(null) is false.
		if(parameters.containsKey("isComplete")&&"1".equals(parameters.get("isComplete"))){
			 condition = new Condition(
						"claimsProgress", ConditionTypeEnum.EQUAL,"1");
			conditionList.add(condition);
		}
       
		return conditionList;
	}
}
