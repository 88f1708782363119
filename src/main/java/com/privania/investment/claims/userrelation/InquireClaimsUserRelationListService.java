/*
 * Lists the logged-in user's claim subscriptions, newest first, each enriched from two other
 * tables. It fetches the ClaimsUserRelation rows whose subscribeUserId is the session's user. For
 * each row it loads the project and the claim by key, then adds the project name, the project's
 * rate as rawAnnualizedReturnRate and the claim's own rate as annualizedReturnRate. A row whose
 * project or claim is missing aborts the whole request with RollBackException.
 */
package com.privania.investment.claims.userrelation;

import com.privania.entity.Claims;
import com.privania.entity.ClaimsUserRelation;
import com.privania.entity.Project;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.condition.Order;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.enumeration.OrderEnum;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询用户认购债权列表
 */
@ServiceConfig(act = "inquireClaimsUserRelationList", importantParameters = { "session", "encryptType" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = { "claimsUserRelationId", "projectId", "projectName", "claimsUserId", "subscribeUserId", "claimsId", "subscribeStatus", "projectUserRelationId", "agreementURL", "claimsAmount", "feeAmount", "createTime", "rawAnnualizedReturnRate", "annualizedReturnRate" }, description = "查询用户认购债权列表", validateParameters = { @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"), @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class InquireClaimsUserRelationListService implements Service
{
	private Logger logger = LogFactory.getInstance().getLogger(InquireClaimsUserRelationListService.class);

	@Override
	public void execute()
	{
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if (logger.isDebugEnabled())
		{
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		EntityDao<ClaimsUserRelation> entityDAO = applicationContext.getEntityDAO("claimsUserRelation");
		// The filter uses the user id from the login context rather than a request parameter, so
		// only the caller's own rows match.
		Condition userIdCondt = new Condition("subscribeUserId", ConditionTypeEnum.EQUAL, String.valueOf(applicationContext.getUserId()));
		List<Condition> conditionList = new ArrayList<Condition>(1);
		conditionList.add(userIdCondt);
		Order order = new Order("createTime", OrderEnum.DESC);
		List<Order> orderList = new ArrayList<>(1);
		orderList.add(order);
		List<ClaimsUserRelation> entityList = entityDAO.inquireByCondition(conditionList, orderList);
		// A null result counts as failure, while an empty list passes and yields an empty
		// claimsUserRelationList.
		if (null == entityList)
		{
			throw new RollBackException("操作失败");
		}
		//获取项目信息
		EntityDao<Project> prjDAO = applicationContext.getEntityDAO("project");
		EntityDao<Claims> claimsDAO = applicationContext.getEntityDAO("claims");
		// Each row costs one project lookup and one claims lookup, so N subscriptions issue 2N key
		// queries after the list query.
		List<Map<String, String>> claimsUserRelatMapList = new ArrayList<Map<String, String>>(entityList.size());
		for (ClaimsUserRelation claimsUserRelat : entityList)
		{
			// The row's own fields come from toMap; the puts below add keys to that map, or
			// overwrite any with the same name.
			Map<String, String> claimsUserRelatMap = claimsUserRelat.toMap();
			long projectId = claimsUserRelat.getProjectId();
			PrimaryKey pk = new PrimaryKey();
			pk.putKeyField("projectId", String.valueOf(projectId));
			Project prj = prjDAO.inqurieByKey(pk);
			if (null == prj)
			{
				throw new RollBackException("操作失败");
			}
			//取得项目的预期年化收益率
			claimsUserRelatMap.put("rawAnnualizedReturnRate", String.valueOf(prj.getAnnualizedReturnRate()));
			//放入债权项目名称
			claimsUserRelatMap.put("projectName", prj.getProjectName());

			//获取债权信息，获取真实年化收益
			long claimsId = claimsUserRelat.getClaimsId();
			pk = new PrimaryKey();
			pk.putKeyField("claimsId", String.valueOf(claimsId));
			// rawAnnualizedReturnRate comes from the project and annualizedReturnRate from the
			// claim, so the two values can differ within one row.
			Claims claims = claimsDAO.inqurieByKey(pk);
			if (null == claims)
			{
				throw new RollBackException("操作失败");
			}
			//获取债权转让的年化收益率
			claimsUserRelatMap.put("annualizedReturnRate", String.valueOf(claims.getAnnualizedReturnRate()));

			claimsUserRelatMapList.add(claimsUserRelatMap);
		}

		// The list is stored under claimsUserRelationList in a raw map and passed to
		// setListMapData, in line with the MAP_DATA_LIST_JSON response type.
		Map rstMap = new HashMap<String, String>(2, 1);
		rstMap.put("claimsUserRelationList", claimsUserRelatMapList);
		applicationContext.setListMapData(rstMap);
		applicationContext.success();
	}

}
