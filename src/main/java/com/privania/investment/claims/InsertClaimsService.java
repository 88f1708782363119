/*
 * Handles the insertClaims request, which lets a logged-in user put part of one of their direct
 * investments up for transfer. execute first calls validateParameters. That method checks the
 * allowance against interest already paid and interest still expected, confirms the investment
 * belongs to the caller, and writes a computed annualizedReturnRate into the shared parameter map.
 * execute then reads the investment relation again, checks that the untransferred amount covers
 * the request, inserts the Claims row from that same map, and raises the relation's transferred
 * total. Any failed check or missing row throws RollBackException, and success is reported only
 * after the second relation update.
 */
package com.privania.investment.claims;

import com.privania.entity.Claims;
import com.privania.entity.ExpectedInterest;
import com.privania.entity.InterestFlow;
import com.privania.entity.Project;
import com.privania.entity.ProjectUserRelation;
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
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 新增债权转让
 *
 */
@ServiceConfig(act = "insertClaims", 
	importantParameters = { "session", "encryptType", "projectUserRelationId",
			"projectId", "allowance", "claimsAmount" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
			responseEncrypt = CryptEnum.PLAIN, 
			responseType = ResponseTypeEnum.NO_DATA_JSON, 
			terminalType = TerminalTypeEnum.WEB, 
			requireLogin = LoginEnum.REQUIRE, 
			description = "新增债权转让", 
			validateParameters = { 
			@Field(fieldName = "claimsId", fieldType = FieldTypeEnum.BIG_INT, description = "债权转让id"),
			@Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "项目id"),
			@Field(fieldName = "annualizedReturnRate", fieldType = FieldTypeEnum.DOUBLE, description = "年化收益率"),
			@Field(fieldName = "claimsEndDate", fieldType = FieldTypeEnum.DATETIME, description = "转让截至时间"),
			@Field(fieldName = "allowance", fieldType = FieldTypeEnum.DOUBLE, description = "折让金"),
			@Field(fieldName = "claimsAmount", fieldType = FieldTypeEnum.BIG_INT, description = "转让金"),
			@Field(fieldName = "claimsProgress", fieldType = FieldTypeEnum.DOUBLE, description = "转让进度"),
			@Field(fieldName = "projectUserRelationId", fieldType = FieldTypeEnum.BIG_INT, description = "直接投资关系id"),
			@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
			@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
			 })
public class InsertClaimsService implements Service {

	/**
	 * 获取日志实例
	 */
	private Logger logger = LogFactory.getInstance().getLogger(
			InsertClaimsService.class);

	@Override
	public void execute() {
		
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();
		// Session is removed from a copy, so the map used later for the insert keeps it.
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		// Must run before the insert, because it puts the server-computed annualizedReturnRate
		// into parameters and replaces any value sent by the client.
		validateParameters(applicationContext, parameters);
		
		EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext.getEntityDAO("projectUserRelation");
		
		// 更改直接投资关系
		Map<String, String> pMap = initMap();
		// Only the key is set, and the returned row supplies the investment and
		// already-transferred amounts checked below; no row gives error 6002.
		pMap.put("projectUserRelationId", parameters.get("projectUserRelationId"));
		ProjectUserRelation prjUserRelat = prjUserRelatDAO.update(pMap);
		if (null == prjUserRelat){
			throw new RollBackException("操作失败", 6002);
		}
		
		// 判断剩余可转让金额是否足够
		long claimsAmount = Long.valueOf(parameters.get("claimsAmount"));
		long prjInvestmentAmount = prjUserRelat.getInvestmentAmount();
		long prjClaimsAmount = prjUserRelat.getClaimsAmount();
		// Example: investment 10000 with 4000 already transferred leaves 6000, so a request of
		// 5000 passes while 7000 or 0 fails with 6003.
		boolean isSuccess = ( claimsAmount > 0 && (prjInvestmentAmount - prjClaimsAmount) >= claimsAmount );
		if (!isSuccess) {
			throw new RollBackException("操作失败", 6003);
		}
		
		// 新增转让信息
		// 转让人
		long userId = applicationContext.getUserId();
		// The transferor comes from the logged-in session, not from the request; end date and
		// creation time are also set on the server.
		parameters.put("userId", String.valueOf(userId));
		parameters.put("claimsEndDate", takeClaimsEndDate());
		parameters.put("createTime", DateTimeUtils.currentDay());
		// 转让id、进度和已认购金额不取自请求
		parameters.remove("claimsId");
		parameters.remove("claimsProgress");
		parameters.remove("currentClaimAmount");
		EntityDao<Claims> entityDAO = applicationContext
				.getEntityDAO("claims");
		Claims entity = entityDAO.insert(parameters);
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		// Built from the amount read before the insert, e.g. 4000 already transferred plus 5000
		// requested stores 9000.
		long totalClaimsAmount = prjClaimsAmount + claimsAmount;
		
		// 更新直接投资关系的转让金额
		pMap = initMap();
		pMap.put("projectUserRelationId", parameters.get("projectUserRelationId"));
		pMap.put("claimsAmount", String.valueOf(totalClaimsAmount));
		ProjectUserRelation curPrjUserRelat = prjUserRelatDAO.update(pMap);
		if (null == curPrjUserRelat) {
			throw new RollBackException("操作失败");
		}
		
		applicationContext.success();
	}
	
	/**
	 * 获取转让截至时间（当前日期起第四天的最后一秒）
	 * @return
	 */
	private String takeClaimsEndDate() {
		// 获取当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing today's yyyy-MM-dd string moves the calendar to midnight of the current day.
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(DateTimeUtils.currentDay()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Adding four days and subtracting one second gives 23:59:59 on the third day after today,
		// which is the last second of the fourth day counting today.
		c.add(Calendar.DATE, 4);
		c.add(Calendar.SECOND, -1);
		// toLocaleString formats with the JVM's default locale and time zone.
		return c.getTime().toLocaleString();
	}
	
	/**
	 * 验证转让
	 * @param applicationContext
	 * @param parameters
	 */
	@SuppressWarnings("unchecked")
	private void validateParameters(ApplicationContext applicationContext,
			Map<String, String> parameters) {
		
		EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext
				.getEntityDAO("projectUserRelation");
		
		EntityDao<Project> prjDAO = applicationContext
				.getEntityDAO("project");
		
		EntityDao<InterestFlow> interestDAO = applicationContext.getEntityDAO("interestFlow");
		EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext.getEntityDAO("expectedInterest");
		String projectId = parameters.get("projectId");
		String userId = String.valueOf(applicationContext.getUserId());
		// 查询下一期收益所对应的投资期数是哪一期
		List<Condition> conditionList = new ArrayList<Condition>(4);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("projectId", ConditionTypeEnum.EQUAL,
				projectId);
		conditionList.add(condition);
		condition = new Condition("interestType", ConditionTypeEnum.EQUAL,
				String.valueOf(1));
		conditionList.add(condition);
		condition = new Condition("projectUserRelationId", ConditionTypeEnum.EQUAL,
				parameters.get("projectUserRelationId"));
		conditionList.add(condition);
		List<Order> orderList = new ArrayList<Order>();
		Order order = new Order("interestMonth", OrderEnum.ASC);
		orderList.add(order);
		List<InterestFlow> interestFlowList = interestDAO.inquireByCondition(conditionList, orderList);
		if (null == interestFlowList) {
			throw new RollBackException("操作失败");
		}
		// 计算该投资期数之前的所有收益
		double interestAmount = 0;
		
		// Keyed by projectId, so the map holds at most one entry; with ascending order the last
		// put leaves the latest paid month.
		Map<String, Long> lastInterestMonthMap = new HashMap<String, Long>();
		for (InterestFlow interestFlow : interestFlowList) {
			long interestMonth = interestFlow.getInterestMonth();
			lastInterestMonthMap.put(projectId, interestMonth);
			// interestAmount accumulates all interest already paid on this investment and is the
			// upper bound for the allowance.
			interestAmount += interestFlow.getInterestAmount();
		}
		double expectedInterestAmount = 0;
		// Runs once when interest has been paid and not at all otherwise; projectId is reassigned
		// to the same value.
		for (Map.Entry<String, Long> entry : lastInterestMonthMap.entrySet()) {
			projectId = entry.getKey();
			long interestMonth = entry.getValue();
			// The fifth condition is appended to the four built by buildExpectedInterestCondition,
			// so expected interest is limited to this investment relation.
			conditionList = buildExpectedInterestCondition(userId, projectId, String.valueOf(interestMonth));
			conditionList.add(new Condition("projectUserRelationId", ConditionTypeEnum.EQUAL, parameters.get("projectUserRelationId")));
			// Applies the GRATE condition on expectedInterestMonth against the latest paid month
			// and sums the matching expected amounts.
			List<ExpectedInterest> expectedInterestList = expectedInterestDAO.inquireByCondition(conditionList);
			if (null == expectedInterestList) {
				throw new RollBackException("操作失败");
			}
			for (ExpectedInterest ei : expectedInterestList) {
				expectedInterestAmount += ei.getExpectedInterestAmount();
			}
		}
		// When nothing has been paid, all type-1 expected interest of the relation is summed
		// instead, and interestAmount stays 0.
		if (interestFlowList.isEmpty()) {
			conditionList = new ArrayList<Condition>(4);
			condition = new Condition("userId", ConditionTypeEnum.EQUAL,
					userId);
			conditionList.add(condition);
			condition = new Condition("expectedInterestType", ConditionTypeEnum.EQUAL,
					String.valueOf(1));
			conditionList.add(condition);
			condition = new Condition("projectId", ConditionTypeEnum.EQUAL,
					projectId);
			conditionList.add(condition);
			condition = new Condition("projectUserRelationId", ConditionTypeEnum.EQUAL,
					parameters.get("projectUserRelationId"));
			conditionList.add(condition);
			List<ExpectedInterest> expectedInterestList = expectedInterestDAO.inquireByCondition(conditionList);
			if (null == expectedInterestList) {
				throw new RollBackException("操作失败");
			}
			for (ExpectedInterest ei : expectedInterestList) {
				expectedInterestAmount += ei.getExpectedInterestAmount();
			}
		}
		
		// 校验折让金
		double allowance = Double.parseDouble(parameters.get("allowance"));
		// The allowance must lie between minus the expected interest and the paid interest.
		// Example: paid 300 and expected 500 accept -500 to 300; with nothing paid the range is
		// -500 to 0.
		if (-expectedInterestAmount <= allowance && allowance <= interestAmount) {
			// 校验投资金额
			PrimaryKey pk = new PrimaryKey();
			pk.putKeyField("projectUserRelationId", parameters.get("projectUserRelationId"));
			ProjectUserRelation prjUserRelat = prjUserRelatDAO.inqurieByKey(pk);
			// 只能转让自己的投资
			if (null == prjUserRelat || !userId.equals(String.valueOf(prjUserRelat.getUserId()))){
				throw new RollBackException("操作失败");
			}
			double investmentAmount = prjUserRelat.getInvestmentAmount();
			// 计算年化收益率
			pk = new PrimaryKey();
			pk.putKeyField("projectId", parameters.get("projectId"));
			Project project = prjDAO.inqurieByKey(pk);
			if (null == project) {
				throw new RollBackException("操作失败");
			}
			Date endTime = project.getLendMoneyDate();
			// Whole days from today until the project's lend-money date; the value is positive
			// when that date lies ahead.
			long restDayNum = takeDiffDayNum(takeShortDate(endTime), takeShortDate(new Date()));
			// Example: expected 500, allowance 100, investment 10000, 73 days give 600 / 9900 × 5
			// ≈ 0.30303, which formatNum stores as "0.30".
			double annualizedReturnRate = ((expectedInterestAmount + allowance) / (investmentAmount - allowance)) * (365.0 / restDayNum);
			parameters.put("annualizedReturnRate", formatNum(annualizedReturnRate));
		} else {
			throw new RollBackException("操作失败");
		}
	}

	private String takeShortDate(Date endTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String date = null;
		try {
			// Any formatting exception, including one caused by a missing date, is turned into a
			// RollBackException.
			date = df.format(endTime);
		} catch (Exception e) {
			throw new RollBackException("操作失败");
		}
		return date;
	}
	
	// 计算两个日期相差的天数
	private long takeDiffDayNum(String day1, String day2) {  
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long to;
        long from;
        try {
        	// Both strings parse to local midnight, so only the calendar dates count.
        	to = df.parse(day1).getTime();
        	from = df.parse(day2).getTime();
        } catch (Exception e) {
			throw new RollBackException("操作失败");
		}
        // Integer division by milliseconds per day; the result is negative when day1 precedes
        // day2, e.g. day1 ten days after day2 gives 10.
        return (to - from) / 86400000;
    }
	
	/**
	 * 组装预期收益的查询条件
	 * @param userId
	 * @param projectId
	 * @param month
	 * @return
	 */
	private List<Condition> buildExpectedInterestCondition(String userId,
			String projectId, String month) {
		// Holds the four shared conditions; the caller adds the relation condition and the list
		// grows past its initial capacity.
		List<Condition> conditionList = new ArrayList<Condition>(4);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL,
				userId);
		conditionList.add(condition);
		condition = new Condition("expectedInterestType", ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		condition = new Condition("projectId", ConditionTypeEnum.EQUAL,
				projectId);
		conditionList.add(condition);
		condition = new Condition("expectedInterestMonth", ConditionTypeEnum.GRATE,
				month);
		conditionList.add(condition);
		return conditionList;
	}
	
	// 数字格式化
	private String formatNum(double d) {
		DecimalFormat df = new DecimalFormat("0.00");
		// DOWN truncates toward zero to two decimals: 1.239 becomes "1.23" and -1.239 becomes
		// "-1.23".
		df.setRoundingMode(RoundingMode.DOWN);
		return df.format(d);
	}

	/**
	 * 初始化Map
	 * @return
	 */
	Map<String, String> initMap() {
		// A fresh map for each update, so the second update does not carry over keys from the
		// first.
		return new HashMap<>();
	}
	
}
