/*
 * Computes a logged-in user's asset summary: total assets, available balance, this month's earned
 * interest and outstanding expected interest. execute calls a series of builders. Each builder
 * takes a DAO from the shared ApplicationContext, filters by user id plus type, status or date,
 * and sums one amount field. The interest builders return arrays of the form investment part,
 * claims part, sum, and execute reads only index 2 of each array. The builders only query, so
 * their order in execute does not change the result.
 */
package com.privania.investment.asset;

import com.privania.entity.ClaimsUserRelation;
import com.privania.entity.ExpectedInterest;
import com.privania.entity.InterestFlow;
import com.privania.entity.ProjectUserRelation;
import com.privania.entity.UserAccount;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 资产状态统计服务
 */
@ServiceConfig(act = "countUserAssetStatus", // 服务标识
		importantParameters = { "session", "encryptType" }, // 重要参数列表
		requestEncrypt = CryptEnum.AES, // 请求参数加密方式
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, // 请求参数类型
		responseEncrypt = CryptEnum.AES, // 响应参数加密方式
		responseType = ResponseTypeEnum.MAP_DATA_JSON, // 响应参数类型
		terminalType = TerminalTypeEnum.WEB, // 终端类型
		requireLogin = LoginEnum.REQUIRE, // 服务是否需要登录
		returnParameters = {"totalAsset", "balance", "curMothInterest", "interest"} , // 响应参数列表
		description = "用户资金状态统计", // 服务描述
		validateParameters = { 
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") 
				} // 参数验证列表
)
public class CountUserAssetStatusService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(
			CountUserAssetStatusService.class);

	@Override
	public void execute() {
		// 初始化applicationContext
		ApplicationContext applicationContext = ApplicationContext.CTX;
		// 从applicationContext中获取请求参数MAP
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();
		// 打印日志
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			// Only the copy loses the session entry; the framework's parameter map is unchanged.
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		// Conditions compare text values, so the id is converted once here and reused by every
		// builder.
		String userId = String.valueOf(applicationContext.getUserId());
		
		// Every builder runs its own queries against the same user id. Any builder that gets a
		// null list throws RollBackException, which aborts the whole response.
		double[] expectedInterests = buildExpectedInterest(applicationContext, userId);
		double[] interests = buildInterest(applicationContext, userId);
		long[] expectedAmounts = buildExpectedAmount(applicationContext, userId);
		double balance = buildBalance(applicationContext, userId);
		double award = buildAwardAmount(applicationContext, userId);
		double freezeAmount = buildFreezeAmount(applicationContext, userId);
		double curMonthInterest = buildCurMonthInterest(applicationContext, userId);
		// Long principal amounts are promoted to double before adding. For example, expected
		// interest 30.5, earned interest 12.0, principal 1000, balance 200.0, award 5.0 and frozen
		// 50.0 give 1297.5.
		double totalAsset = expectedInterests[2] + interests[2]
				+ expectedAmounts[2] + balance + award + freezeAmount;
		
		Map<String, String> rstMap =  initMap();
		// The "interest" key carries only the expected-interest total. Earned interest reaches the
		// response only through totalAsset.
		rstMap.put("interest", String.valueOf(expectedInterests[2]));
		rstMap.put("balance", String.valueOf(balance));
		rstMap.put("totalAsset", String.valueOf(totalAsset));
		// The key is spelled curMothInterest, matching returnParameters, so renaming it means
		// changing both.
		rstMap.put("curMothInterest", String.valueOf(curMonthInterest));
		applicationContext.setMapData(rstMap);
		applicationContext.success();
		
	}

	// Sums the interestAmount of every interestFlow row for the user whose interestMonth starts
	// with the current year and month. A null result rolls back; an empty list gives 0.
	private double buildCurMonthInterest(
			ApplicationContext applicationContext, String userId) {
		// A new SimpleDateFormat is built per call because the class is not thread-safe, and this
		// instance is never shared. interestMonth (yyyyMMdd) matches every day of the current
		// month, e.g. "202403%".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		String currentDate = sdf.format(new Date());
		EntityDao<InterestFlow> interestDAO = applicationContext.getEntityDAO("interestFlow");
		List<Condition> conditionList = new ArrayList<Condition>();
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("interestMonth", ConditionTypeEnum.LIKE, currentDate + "%");
		conditionList.add(condition);
		List<InterestFlow> interestFlowList = interestDAO.inquireByCondition(conditionList);
		if(null == interestFlowList) throw new RollBackException("操作失败");
		double totalInterest = 0;
		for(InterestFlow interestFlow : interestFlowList){
			totalInterest += interestFlow.getInterestAmount();
		}
		return totalInterest;
	}

	// Runs two all-time queries on interestFlow, one for interestType 1 and one for type 2, and
	// returns them with their sum. For example, 10.0 and 2.5 give {10.0, 2.5, 12.5}.
	private double[] buildInterest(ApplicationContext applicationContext,
			String userId) {
		EntityDao<InterestFlow> interestDAO = applicationContext
				.getEntityDAO("interestFlow");
		List<Condition> conditionList = buildInvestmentInterestCondition(userId);
		double investmentInterest = takeInvestmentInterest(userId, interestDAO,
				conditionList);
		conditionList = buildClaimsInterestCondition(userId);

		double claimsInterest = takeClaimsInterest(userId, interestDAO,
				conditionList);
		return new double[] { investmentInterest, claimsInterest,
				investmentInterest + claimsInterest };
	}

	// Uses the same summing as the investment case; only the condition list passed in tells the
	// two apart.
	private double takeClaimsInterest(String userId,
			EntityDao<InterestFlow> interestDAO,
			List<Condition> conditionList) {
		return takeInvestmentInterest(userId, interestDAO, conditionList);
	}

	// Adds up interestAmount over every row matching the given conditions, with no date filter
	// applied.
	private double takeInvestmentInterest(String userId,
			EntityDao<InterestFlow> interestDAO,
			List<Condition> conditionList) {
		List<InterestFlow> interestList = interestDAO.inquireByCondition(conditionList);
		double total = 0;
		for(InterestFlow interest : interestList){
			total += interest.getInterestAmount();
		}
		return total;
	}

	// Selects the user's interestFlow rows with interestType "2", the second element of
	// buildInterest's result.
	private List<Condition> buildClaimsInterestCondition(String userId) {
		List<Condition> conditionList = new ArrayList<Condition>(2);
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, userId);
		
		conditionList.add(condition);
		condition = new Condition("interestType",
				ConditionTypeEnum.EQUAL, String.valueOf(2));
		conditionList.add(condition);
		return conditionList;
	}

	// Selects the user's interestFlow rows with interestType "1", the first element of
	// buildInterest's result.
	private List<Condition> buildInvestmentInterestCondition(String userId) {
		List<Condition> conditionList = new ArrayList<Condition>(2);
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, userId);

		conditionList.add(condition);
		condition = new Condition("interestType",
				ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		return conditionList;
	}

	// Sums balances of the user's accounts with accountStatus 2, whatever their accountType.
	private double buildFreezeAmount(ApplicationContext applicationContext, String userId) {
		EntityDao<UserAccount> userAccountDAO = applicationContext.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<Condition>(2);
		Condition condition = new Condition("userId", 
				ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("accountStatus",
				ConditionTypeEnum.EQUAL, String.valueOf(2));
		conditionList.add(condition);
		List<UserAccount> userAccountList = userAccountDAO.inquireByCondition(conditionList);
		if(null == userAccountList) throw new RollBackException("操作失败");
		double total = 0;
		for(UserAccount ua : userAccountList){
			total += ua.getAccountBalance();
		}
		return total;
	}

	// Sums balances of accounts with accountType 2 and accountStatus 1. buildBalance uses type 1
	// with the same status, so the two do not overlap.
	private double buildAwardAmount(ApplicationContext applicationContext, String userId) {
		EntityDao<UserAccount> userAccountDAO = applicationContext.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<Condition>(3);
		Condition condition = new Condition("userId", 
				ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("accountType", 
				ConditionTypeEnum.EQUAL, String.valueOf(2));
		conditionList.add(condition);
		condition = new Condition("accountStatus", 
				ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		List<UserAccount> userAccountList = userAccountDAO.inquireByCondition(conditionList);
		if(null == userAccountList) throw new RollBackException("操作失败");
		double total = 0;
		for(UserAccount ua : userAccountList){
			total += ua.getAccountBalance();
		}
		return total;
	}

	// For each project relation, the remaining principal is investmentAmount minus
	// currentClaimAmount, while the cumulative figure keeps the full investmentAmount. Claims
	// relations add their claimsAmount. Investing 1000 with a 300 current claim and holding claims
	// of 200 yields {700, 200, 900, 1000, 1200}. execute uses element 2.
	private long[] buildExpectedAmount(
			ApplicationContext applicationContext, String userId) {
		EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext.getEntityDAO("projectUserRelation");
		EntityDao<ClaimsUserRelation> claimsUserRelatDAO = applicationContext.getEntityDAO("claimsUserRelation");
		List<Condition> conditionList = new ArrayList<Condition>(1);
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		List<ProjectUserRelation> prjUserRelatList = prjUserRelatDAO.inquireByCondition(conditionList);
		if(null == prjUserRelatList) throw new RollBackException("操作失败");
		long investmentTotal = 0;
		long aggregateInvestmentTotal = 0;//累计投资
		for(ProjectUserRelation prjUserRelat : prjUserRelatList){
			long investmentAmount = prjUserRelat.getInvestmentAmount();
			long claimsAmount = prjUserRelat.getCurrentClaimAmount();
			investmentTotal += (investmentAmount - claimsAmount);
			aggregateInvestmentTotal += investmentAmount;
		}
		
		// A fresh list is built because claims relations are matched on subscribeUserId rather
		// than userId.
		conditionList = new ArrayList<Condition>(1);
		condition = new Condition("subscribeUserId", 
				ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		
		List<ClaimsUserRelation> claimsUserRelatList = claimsUserRelatDAO
				.inquireByCondition(conditionList);
		
		if(null == claimsUserRelatList) throw new RollBackException("操作失败");
		long claimsTotal = 0;
		for(ClaimsUserRelation claimsUserRelat : claimsUserRelatList){
			claimsTotal += claimsUserRelat.getClaimsAmount();
		}
		
		return new long[] { investmentTotal, claimsTotal,
				investmentTotal + claimsTotal  , aggregateInvestmentTotal, aggregateInvestmentTotal + claimsTotal};
	}

	// Sums expected interest of types 1 and 2 separately, both limited to months after today, and
	// returns {type1, type2, total}.
	private double[] buildExpectedInterest(
			ApplicationContext applicationContext, String userId) {
		EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext.getEntityDAO("expectedInterest");
		EntityDao<InterestFlow> interestDAO = applicationContext.getEntityDAO("interestFlow");
		List<Condition> conditionList = buildExpectedInvestmentInterestCondition(userId);
		double investmentInterest = takeExpectedInterest(userId,
				expectedInterestDAO, interestDAO, conditionList);
		conditionList = buildExpectedClaimsInterestCondition(userId);
		double claimsInterest = takeExpectedInterest(userId,
				expectedInterestDAO, interestDAO, conditionList);
		double totalInterest = investmentInterest + claimsInterest;
		return new double[] { investmentInterest, claimsInterest,
				totalInterest };
	}

	// Expected rows of type 2 dated strictly after today's hyphen-free date, matching the type 1
	// filter below.
	private List<Condition> buildExpectedClaimsInterestCondition(String userId) {
		List<Condition> conditionList = new ArrayList<Condition>(3);
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("expectedInterestType",
				ConditionTypeEnum.EQUAL, String.valueOf(2));

		conditionList.add(condition);
		condition = new Condition("expectedInterestMonth",
				ConditionTypeEnum.GRATE, formatDate(DateTimeUtils
						.currentYYYYMMDDDay()));
		conditionList.add(condition);
		return conditionList;
	}

	// Adds expectedInterestAmount over all matching rows; an empty list gives 0.
	private double takeExpectedInterest(String userId, EntityDao<ExpectedInterest> expectedInterestDAO, 
			EntityDao<InterestFlow> interestDAO, List<Condition> conditionList) {
		//预期已定利息
		List<ExpectedInterest> expectedInterestList = expectedInterestDAO
				.inquireByCondition(conditionList);
		double total = 0;
		for(ExpectedInterest ei : expectedInterestList){
			total += ei.getExpectedInterestAmount();
		}
		
		return total;
	}

	private List<Condition> buildExpectedInvestmentInterestCondition(
			String userId) {
		List<Condition> conditionList = new ArrayList<Condition>(3);
		Condition condition = new Condition("userId",
				ConditionTypeEnum.EQUAL, userId);

		conditionList.add(condition);
		condition = new Condition("expectedInterestType",
				ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		condition = new Condition("expectedInterestMonth",
				ConditionTypeEnum.GRATE, formatDate(DateTimeUtils
						.currentYYYYMMDDDay()));
		conditionList.add(condition);
		return conditionList;
	}

	// Removes every hyphen so today's date can be compared with the compact month values stored in
	// the tables.
	private String formatDate(String date) {
		return date.replaceAll("-", "");
	}

	// Sums balances of accounts with accountType 1 and accountStatus 1. The Double result is
	// unboxed into a double at the call site in execute.
	private Double buildBalance(ApplicationContext applicationContext,
			String userId) {
		EntityDao<UserAccount> userAccountDAO = applicationContext
				.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<Condition>(3);
		Condition condition = new Condition("userId", 
				ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("accountType", 
				ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		condition = new Condition("accountStatus", 
				ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		List<UserAccount> userAccountList = userAccountDAO
				.inquireByCondition(conditionList);
		if (null == userAccountList)
			throw new RollBackException("操作失败");
		double total = 0;
		for (UserAccount ua : userAccountList) {
			total += ua.getAccountBalance();
		}

		return total;
	}

	// Capacity 4 with load factor 1 fits the four response keys without a resize.
	Map<String, String> initMap() {
		return new HashMap<String, String>(4, 1);
	}

}
