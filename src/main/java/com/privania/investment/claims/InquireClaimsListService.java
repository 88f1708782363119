/*
 * Returns the logged-in user's full, unpaged list of claims. It reads the decrypted request
 * parameters and builds filter conditions from the user id in the context and the optional
 * isComplete flag. It then loads the matching Claims records and looks up each claim's Project to
 * add the project name, the project's own annualized rate and the server's current day. The rows
 * go to the context under "claimsList" before success is signalled. A null query result throws
 * RollBackException instead.
 */
package com.privania.investment.claims;

import com.privania.entity.Claims;
import com.privania.entity.Project;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionChoiceTypeEnum;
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
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询债权列表
 */
@ServiceConfig(act = "inquireClaimsList", importantParameters = { "session",
		"encryptType" },minorParameters={"isComplete"}, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
				"claimsId", "projectId", "projectName", "userId",
				"annualizedReturnRate", "claimsEndDate", "allowance",
				"claimsAmount", "claimsProgress", "createTime",
				"rawAnnualizedReturnRate", "projectUserRelationId",
				"currentServerTime" },
		description = "查询债权转让列表", validateParameters = {
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
				@Field(fieldName = "isComplete", fieldType = FieldTypeEnum.TYINT, description = "是否完成;0:未完成;1:已完成") })
public class InquireClaimsListService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(InquireClaimsListService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();// 获取解密后的参数
		// The copy is built only when debug logging is on. The session entry is removed from the
		// copy alone, so the parameters map passed to buildCondition below keeps every entry.
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}

		EntityDao<Claims> entityDAO = applicationContext.getEntityDAO("claims");
		List<Condition> conditionList = buildCondition(parameters,
				applicationContext.getUserId());
		// One query returns every matching row, with no paging or ordering arguments.
		List<Claims> entityList = entityDAO.inquireByCondition(conditionList);
		// Only a null result is treated as failure. An empty list skips the loop and still ends in
		// success with an empty claimsList, whereas both paged services call noData in that case.
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}

		EntityDao<Project> prjDAO = applicationContext
				.getEntityDAO("project");

		List<Map<String, String>> rstList = new ArrayList<Map<String, String>>();
		for (Claims claims : entityList) {
			Map<String, String> claimsMap = claims.toMap();
			String projectId = String.valueOf(claims.getProjectId());
			// A fresh key is built for each claim, so each lookup uses only that claim's
			// projectId.
			PrimaryKey pk = new PrimaryKey();
			pk.putKeyField("projectId", projectId);
			// Each claim costs one extra project query, so N claims mean N lookups. prj is read
			// without a check, so every claim's projectId is expected to match a project row.
			Project prj = prjDAO.inqurieByKey(pk);
			// The claim's own annualizedReturnRate already comes from toMap, so the project's rate
			// is added under a separate name rather than replacing it.
			claimsMap.put("rawAnnualizedReturnRate", String.valueOf(prj.getAnnualizedReturnRate()));
			claimsMap.put("projectName", prj.getProjectName());
			claimsMap.put("currentServerTime", DateTimeUtils.currentDay());
			rstList.add(claimsMap);
		}

		// With capacity 2 and load factor 1, the map holds its single entry without resizing.
		Map rstMap = new HashMap(2, 1);
		rstMap.put("claimsList", rstList);
		applicationContext.setListMapData(rstMap);
	
		applicationContext.success();
	}

	// The user id condition comes first and always comes from the context, never from the request
	// parameters. Example: isComplete absent or "0" gives only [userId = 42]. isComplete "1" gives
	// [userId = 42, claimsEndDate <= today (OR), claimsProgress = "1"].
	private List<Condition> buildCondition(Map<String, String> parameters,
			long userId) {

		List<Condition> conditionList = new ArrayList<Condition>(2);
		// 用户id
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, String.valueOf(userId));
		conditionList.add(condition);
		
		if(parameters.containsKey("isComplete")&&"1".equals(parameters.get("isComplete"))){
			
			 // Only this condition is built with ConditionChoiceTypeEnum.OR. The other two use the
			 // constructor without a choice type, so how the three are joined is set by that flag.
			 condition = new Condition(
					"claimsEndDate", ConditionTypeEnum.LESS_EQUAL,DateTimeUtils.currentDay(),ConditionChoiceTypeEnum.OR);
			conditionList.add(condition);
			
			 condition = new Condition(
						"claimsProgress", ConditionTypeEnum.EQUAL,"1");
			conditionList.add(condition);
		}
		
       
		return conditionList;
	}
}
