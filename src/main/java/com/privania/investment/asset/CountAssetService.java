/*
 * Answers the countAsset request, which requires login and uses AES for request and response, with
 * an asset summary for the current user. execute calls one private builder per figure; each
 * builder creates its own DAO and condition list, filters by userId plus fixed type or status
 * codes, and sums one numeric column. The builders share no state, so the order of the calls does
 * not change the results. execute then adds the parts into totalAsset and puts every figure, plus
 * three JSON-encoded breakdown maps, into one String map that becomes the response data.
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
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@ServiceConfig(act = "countAsset", importantParameters = { "session",
		"encryptType" },
requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = { 
		"totalAsset", 		//总资产
		"balance", 			//余额
		"expectedInterest", 
		"expectedInterestAll", "expectedAmount", "expectedAmountAll", "award", 
		"freezeAmount", 
		"interest", "interestAll", "aggregateInvestment", "aggregateInvestmentAll",
		"curMothInterest" 	//本月收益
		}, description = "用户资产信息统计", validateParameters = {
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class CountAssetService implements Service{
	// Class-scoped logger; it is used only for the debug dump of the request parameters.
	private Logger logger = LogFactory.getInstance().getLogger(
			CountAssetService.class);
	
	@Override
	public void execute() {
		
		final ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The copy is built only when debug is enabled, and removing the key from the copy leaves
		// the session in the real parameter map.
		if(logger.isDebugEnabled()){
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		// The user id is turned into a String because every Condition value in the builders is a
		// string.
		String userId = String.valueOf(applicationContext.getUserId());
		/*
		 * [0] --> (sum(expectedInvestmentInterest))预计投资利息,<br>
		 * [1] --> (sum(expectedClaimsInterest))预计收益权转让利息,<br>
		 * [2] --> (investmentInterest+claimsInterest)预计总收益<br>
		 */
		double[] expectedInterests = buildExpectedInterest(			applicationContext, userId);

		/*
		 * [0] --> (sum(investmentInterest))已收利息,<br>
		 * [1] --> (sum(claimsInterest))已收收益权转让利益,<br>
		 * [2] --> (interest+claimsInterest)已收总收益<br>
		 */
		double[] interests = buildInterest(									applicationContext, userId);
		/*
		 * [0] --> (sum(出借的project-claims))剩余投资金额,<br>
		 * [1] --> (sum(subscribeUserId==userId))已收收益权转让,<br>
		 * [2] --> ([0]+[1])剩余投资金额+收益权转让金额,<br>
		 * [3] --> aggregateInvestment --> 投资累计
		 * [4] --> ([3]+[1])投资累计+收益权转让金额
		 */
		long[] expectedAmounts = buildExpectedAmount(		applicationContext, userId);
		
		/*
		 * Balance --> 余额<br>
		 */
		double balance = buildBalance(						applicationContext, userId);
		/*
		 * award --> 奖励金
		 */
		double award = buildAwardAmount(					applicationContext, userId);
		/*
		 * freezeAmount --> 冻结金额 
		 */
		double freezeAmount = buildFreezeAmount(			applicationContext, userId);
		//本月收益
		double curMonthInterest = buildCurMonthInterest(applicationContext, userId);
		
		/*
		 * totalAsset --> // 总资产<br>
		 * 总资产 = 预计总收益 + 已收总收益 + 剩余投资金额及收益权转让金额 + 余额 + award + freezeAmount
		 */
		double totalAsset = expectedInterests[2]
				+ interests[2] + expectedAmounts[2] + balance + award + freezeAmount;
		

		// totalAsset above adds expected interest, received interest, remaining investment plus
		// claims, balance, award and frozen amount; for example 10.5 + 4.5 + 1000 + 200 + 5 + 50
		// gives 1270.0, with the long amount widened to double. Neither curMonthInterest nor the
		// aggregate totals are part of it.
		Map<String, String> expectedInterestMap = initMap();
		expectedInterestMap.put("expectedInvestmentInterest", String.valueOf(expectedInterests[0]));
		expectedInterestMap.put("expectedClaimsInterest", String.valueOf(expectedInterests[1]));
		
		// Each breakdown map splits one combined total into its investment part and its claims
		// part, and is later stored as a JSON string.
		Map<String, String> interestMap = initMap();
		interestMap.put("investmentInterest", String.valueOf(interests[0]));
		interestMap.put("claimsInterest", String.valueOf(interests[1]));
		
		Map<String, String> expectedAmountMap = initMap();
		expectedAmountMap.put("expectedInvestmentAmount", String.valueOf(expectedAmounts[0]));
		expectedAmountMap.put("expectedClaimsAmount", String.valueOf(expectedAmounts[1]));
		
		Map<String, String> aggregateInvestmentMap = initMap();
		// This breakdown uses index 3 (the plain aggregate), while the top-level
		// aggregateInvestment key below uses index 4, which is the aggregate plus the claims.
		aggregateInvestmentMap.put("aggregateInvestment", String.valueOf(expectedAmounts[3]));
		// aggregateClaims reuses the subscribed claims total, the same value given as
		// expectedClaimsAmount.
		aggregateInvestmentMap.put("aggregateClaims",String.valueOf(expectedAmounts[1]));
		
		Map<String, String> rstMap = initMap();
		
		rstMap.put("expectedInterest", String.valueOf(expectedInterests[2]));
		// Nested maps are stored as JSON text because the response map can hold only String
		// values.
		rstMap.put("expectedInterestAll", JsonUtils.mapJsonToJson(expectedInterestMap));
		
		rstMap.put("interest", String.valueOf(interests[2]));
		rstMap.put("interestAll", JsonUtils.mapJsonToJson(interestMap));
		
		rstMap.put("expectedAmount", String.valueOf(expectedAmounts[2]));
		rstMap.put("expectedAmountAll", JsonUtils.mapJsonToJson(expectedAmountMap));
		
		rstMap.put("aggregateInvestment", String.valueOf(expectedAmounts[4]));
		rstMap.put("aggregateInvestmentAll", JsonUtils.mapJsonToJson(aggregateInvestmentMap));
		rstMap.put("balance", String.valueOf(balance));
		rstMap.put("award", String.valueOf(award));
		rstMap.put("totalAsset", String.valueOf(totalAsset));
		rstMap.put("freezeAmount", String.valueOf(freezeAmount));
		// The key is spelled curMothInterest to match the name listed in returnParameters.
		rstMap.put("curMothInterest", String.valueOf(curMonthInterest));
		// The data has to be set before success() is called.
		applicationContext.setMapData(rstMap);

		applicationContext.success();
		
	}
	// Sums interest flows whose interestMonth (yyyyMMdd) falls in the current month of the JVM
	// default time zone. When nothing matches, the result is 0.0.
	private double buildCurMonthInterest(ApplicationContext applicationContext, String userId) {
		// The pattern yields a six-digit year-month, and the LIKE value appends %, so any
		// interestMonth that starts with it matches.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		String currentDate = sdf.format(new Date());
		EntityDao<InterestFlow> interestDAO = applicationContext.getEntityDAO("interestFlow");
		List<Condition> conditionList = new ArrayList<>();
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("interestMonth", ConditionTypeEnum.LIKE, currentDate + "%");
		conditionList.add(condition);
		List<InterestFlow> interestFlowList = interestDAO.inquireByCondition(conditionList);
		
		
		// A null list aborts with RollBackException, while an empty list just leaves the sum at
		// 0.0.
		if (null == interestFlowList) {
			throw new RollBackException("操作失败");
		}

		double totalInterest = 0.0;
		for (InterestFlow interestFlow : interestFlowList) {
			totalInterest += interestFlow.getInterestAmount();
		}

		return totalInterest;
	}
	// Runs two interestFlow queries that differ only in interestType (1, then 2) and returns {type
	// 1 sum, type 2 sum, their total}; for example 3.0 and 1.5 give {3.0, 1.5, 4.5}.
	private double[] buildInterest(ApplicationContext applicationContext,
			String userId) {
		
		EntityDao<InterestFlow> interestDAO = applicationContext.getEntityDAO("interestFlow");
		
		List<Condition> conditionList = buildInvestmentInterestCondition(userId);
		
		double investmentInterest = takeInvestmentInterest(userId,interestDAO,conditionList);

		conditionList = buildClaimsInterestCondition(userId);
		
		double claimsInterest = takeClaimsInterest(userId,interestDAO,conditionList);

		return new double[] { investmentInterest, claimsInterest,
				investmentInterest + claimsInterest };
	}

	// Delegates to the same summing routine, so claims and investment interest differ only in the
	// condition list passed in.
	private double takeClaimsInterest(String userId,
			EntityDao<InterestFlow> interestDAO,
			List<Condition> conditionList) {
		return takeInvestmentInterest(userId,interestDAO,conditionList);
	}

	private double takeInvestmentInterest(String userId,
			EntityDao<InterestFlow> interestDAO,
			List<Condition> conditionList) {
		
		// Adds interestAmount over every row that matches all the conditions in the list.
		List<InterestFlow> interestList = interestDAO.inquireByCondition(conditionList);
		double total = 0.0;
		for (InterestFlow interest : interestList) {
			total += interest.getInterestAmount();
		}
		return total;
	}

	// Builds the pair of conditions userId equal and interestType equal to 2; the list capacity
	// matches the number of conditions.
	private List<Condition> buildClaimsInterestCondition(String userId) {
		List<Condition> conditionList = new ArrayList<>(2);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("interestType", ConditionTypeEnum.EQUAL,
				String.valueOf(2));
		conditionList.add(condition);
		return conditionList;
	}

	// Same as the claims condition list except that interestType is 1.
	private List<Condition> buildInvestmentInterestCondition(String userId) {
		List<Condition> conditionList = new ArrayList<>(2);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("interestType", ConditionTypeEnum.EQUAL,
				String.valueOf(1));
		conditionList.add(condition);
		return conditionList;
	}

	// Sums accountBalance over the user's accounts with accountStatus 2, whatever their
	// accountType; a null list throws.
	private double buildFreezeAmount(ApplicationContext applicationContext,
			String userId) {
		EntityDao<UserAccount> userAccountDAO = applicationContext
				.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<>(2);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("accountStatus", ConditionTypeEnum.EQUAL,
				String.valueOf(2));
		conditionList.add(condition);
		List<UserAccount> userAccountList = userAccountDAO
				.inquireByCondition(conditionList);

		if (null == userAccountList) {
			throw new RollBackException("操作失败");
		}

		double total = 0.0;
		for (UserAccount ua : userAccountList) {
			total += ua.getAccountBalance();
		}
		return total;
	}

	// Sums the accounts with accountType 2 and accountStatus 1, so they are kept apart from
	// balance, which uses accountType 1.
	private double buildAwardAmount(ApplicationContext applicationContext,
			String userId) {
		EntityDao<UserAccount> userAccountDAO = applicationContext
				.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<>(3);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("accountType", ConditionTypeEnum.EQUAL,
				String.valueOf(2));
		conditionList.add(condition);
		condition = new Condition("accountStatus", ConditionTypeEnum.EQUAL,
				String.valueOf(1));
		conditionList.add(condition);
		List<UserAccount> userAccountList = userAccountDAO
				.inquireByCondition(conditionList);

		if (null == userAccountList) {
			throw new RollBackException("操作失败");
		}

		double total = 0.0;
		for (UserAccount ua : userAccountList) {
			total += ua.getAccountBalance();
		}
		return total;
	}

	// Returns {remaining investment, subscribed claims, [0]+[1], aggregate investment, [3]+[1]}.
	// For example, projects invested at 1000 with a current claim of 200 and at 500 with none,
	// plus subscribed claims of 300, give {1300, 300, 1600, 1500, 1800}.
	private long[] buildExpectedAmount(ApplicationContext applicationContext,
			String userId) {
		EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext
				.getEntityDAO("projectUserRelation");
		EntityDao<ClaimsUserRelation> claimsUserRelatDAO = applicationContext
				.getEntityDAO("claimsUserRelation");

		List<Condition> conditionList = new ArrayList<>(1);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);

		List<ProjectUserRelation> prjUserRelatList = prjUserRelatDAO
				.inquireByCondition(conditionList);
		if (null == prjUserRelatList) {
			throw new RollBackException("操作失败");
		}

		/*
		 * [0] --> (sum(出借的project-claims))剩余投资金额
		 * [3] --> aggregateInvestment --> 投资累计
		 */
		long investmentTotal = 0, aggregateInvestmentTotal = 0;
		for (ProjectUserRelation prjUserRelat : prjUserRelatList) {
			long investmentAmount = prjUserRelat.getInvestmentAmount();
			long claimsAmount = prjUserRelat.getCurrentClaimAmount();
			// The part that is currently out as a claim is subtracted from the remaining figure,
			// while the aggregate below keeps the full invested amount.
			investmentTotal += investmentAmount - claimsAmount;
			aggregateInvestmentTotal += investmentAmount;
		}

		// A fresh list is needed because claims rows are matched on subscribeUserId rather than
		// userId.
		conditionList = new ArrayList<>(1);
		condition = new Condition("subscribeUserId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);

		List<ClaimsUserRelation> claimsUserRelatList = claimsUserRelatDAO
				.inquireByCondition(conditionList);
		if (null == claimsUserRelatList) {
			throw new RollBackException("操作失败");
		}

		/*
		 * [1] --> (sum(subscribeUserId==userId))已收收益权转让
		 */
		long claimsTotal = 0;
		for (ClaimsUserRelation claimsUserRelat : claimsUserRelatList) {
			claimsTotal += claimsUserRelat.getClaimsAmount();
		}

		/*
		 * [4] --> 投资累计+收益权转让金额
		 */
		return new long[] { investmentTotal, claimsTotal,
				investmentTotal + claimsTotal, aggregateInvestmentTotal,
				aggregateInvestmentTotal + claimsTotal };
	}

	// Sums expectedInterest rows of type 1 and of type 2 whose expectedInterestMonth passes a
	// GRATE comparison against today, and returns {type 1, type 2, total}.
	private double[] buildExpectedInterest(ApplicationContext applicationContext,
			String userId) {
		EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext
				.getEntityDAO("expectedInterest");
		EntityDao<InterestFlow> interestDAO = applicationContext
				.getEntityDAO("interestFlow");
		/*
		 * (sum(expectedInvestmentInterest))预计投资利息,注意为 当前日期以后的时间
		 */
		List<Condition> conditionList = buildExpectedInvestmentInterestCondition(userId);
		
		double investmentInterest = takeExpectedInterest(userId,expectedInterestDAO,interestDAO,conditionList);

		/*
		 * (sum(expectedClaimsInterest))预计收益权转让利息
		 */
		conditionList = buildExpectedClaimsInterestCondition(userId);

		double claimsInterest = takeExpectedInterest(userId,expectedInterestDAO,interestDAO,conditionList);

		double totalInterest = investmentInterest + claimsInterest;

		return new double[] { investmentInterest, claimsInterest, totalInterest };
	}

	private List<Condition> buildExpectedClaimsInterestCondition(String userId) {
		List<Condition> conditionList = new ArrayList<>(3);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("expectedInterestType",
				ConditionTypeEnum.EQUAL,
				String.valueOf(2));
		conditionList.add(condition);
		condition = new Condition("expectedInterestMonth",
				ConditionTypeEnum.GRATE,formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		return conditionList;
	}

	private double takeExpectedInterest(String userId,
			EntityDao<ExpectedInterest> expectedInterestDAO,
			EntityDao<InterestFlow> interestDAO,
			List<Condition> conditionList) {
		// Adds getExpectedInterestAmount over all returned rows; the userId and interestDAO
		// parameters play no part in the result.
		List<ExpectedInterest> expectedInterestList = expectedInterestDAO.inquireByCondition(conditionList);
		double total = 0.0;
		
		for(ExpectedInterest ei :expectedInterestList ){
			total += ei.getExpectedInterestAmount();
		}
		
		return total;
	}

	private List<Condition> buildExpectedInvestmentInterestCondition(
			String userId) {
		List<Condition> conditionList = new ArrayList<>(3);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("expectedInterestType",
				ConditionTypeEnum.EQUAL,
				String.valueOf(1));
		conditionList.add(condition);
		condition = new Condition("expectedInterestMonth",
				ConditionTypeEnum.GRATE,formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		return conditionList;
	}
	
	// replaceAll takes a regular expression, but a lone hyphen has no special meaning there, so
	// every hyphen is removed.
	private String formatDate(String date){
		return date.replaceAll("-", "");
	}

	// Sums the accounts with accountType 1 and accountStatus 1. The Double it returns is unboxed
	// into the double in execute, and a null query result throws first.
	private Double buildBalance(ApplicationContext applicationContext,
			String userId) {
		EntityDao<UserAccount> userAccountDAO = applicationContext
				.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<>(3);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("accountType", ConditionTypeEnum.EQUAL,
				String.valueOf(1));
		conditionList.add(condition);
		condition = new Condition("accountStatus", ConditionTypeEnum.EQUAL,
				String.valueOf(1));
		conditionList.add(condition);
		List<UserAccount> userAccountList = userAccountDAO
				.inquireByCondition(conditionList);
		if (null == userAccountList) {
			throw new RollBackException("操作失败");
		}

		double total = 0.0;
		for (UserAccount ua : userAccountList) {
			total += ua.getAccountBalance();
		}

		return total;
	}
	
	// Creates a HashMap with initial capacity 4 and load factor 1.0. It resizes only once a fifth
	// entry arrives, so the two-entry breakdown maps never resize, while the result map grows as
	// it fills.
	Map<String, String> initMap(){
		return new HashMap<String, String>(4, 1.0f);
	}
}
