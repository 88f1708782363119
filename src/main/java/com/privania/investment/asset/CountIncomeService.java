/*
 * Builds a dated income series for the logged-in user by merging interest already booked with
 * interest still expected. execute reads the user id from the shared ApplicationContext. It
 * queries interestFlow rows dated up to today and expectedInterest rows dated after today, and
 * folds each list into a key-sorted month-to-amount map. It then merges the two maps and returns
 * the entries as a list of date/interest maps under incomeList.
 */
package com.privania.investment.asset;

import com.privania.entity.ExpectedInterest;
import com.privania.entity.InterestFlow;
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
import com.framework.service.api.Service;
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

@ServiceConfig(act = "countIncome", // 服务标识
		importantParameters = { "session", "encryptType" }, // 重要参数列表
		requestEncrypt = CryptEnum.AES, // 请求参数加密方式
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, // 请求参数类型
		responseEncrypt = CryptEnum.AES, // 响应参数加密方式
		responseType = ResponseTypeEnum.MAP_DATA_JSON, // 响应参数类型
		terminalType = TerminalTypeEnum.WEB, // 终端类型
		requireLogin = LoginEnum.REQUIRE, // 服务是否需要登录
		returnParameters = {"date", "interest"}, // 响应参数列表
		description = "用户收益统计", // 服务描述
		validateParameters = {
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") 
				} // 参数验证列表
)
public class CountIncomeService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(
			CountIncomeService.class);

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
			// The key is removed from the copy only, so the parameter map the framework holds
			// still has its session entry.
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}

		// DAO conditions take text values, so the id is turned into a string (for example 42
		// becomes "42").
		String userId = String.valueOf(applicationContext.getUserId());

		List<InterestFlow> interestFlowList = takeInterestFlowList(applicationContext,
				userId);
		List<ExpectedInterest> expectedInterestList = takeExpectedInterestList(applicationContext,
				userId);
		
		Map<String, String> interestMap = takeInterestMap(interestFlowList);
		Map<String, String> expectedInterestMap = takeExpectedInterestMap(expectedInterestList);
		
		// If a month key is in both maps, the expected amount replaces the earned one. The
		// cut-offs (up to today, and after today) keep the keys apart as long as both queries read
		// the same day.
		interestMap.putAll(expectedInterestMap);
		// Iterating a TreeMap yields ascending key order. When all keys have the same number of
		// digits, that is also numeric order, so the list comes out oldest first.
		List<Map<String, String>> rstMapList = new ArrayList<Map<String, String>>(interestMap.size());
		for(Map.Entry<String, String> entry : interestMap.entrySet()){
			// A capacity of 2 with load factor 1 holds the two entries without a resize.
			Map<String, String> pMap = new HashMap<String, String>(2, 1);
			pMap.put("date", entry.getKey());
			pMap.put("interest", entry.getValue());
			rstMapList.add(pMap);
		}
		Map rstMap = new HashMap(2, 1);
		rstMap.put("incomeList", rstMapList);
		applicationContext.setMapData(rstMap);
		applicationContext.success();

	}

	// Groups booked interest by month. An empty list gives an empty map, and the TreeMap re-sorts
	// keys whatever order the rows arrive in.
	private Map<String, String> takeInterestMap(List<InterestFlow> interestFlowList) {
		Map<String, String> interestMap = new TreeMap<String, String>();
		long month = 0;
		double interestAmount = 0;
		for(InterestFlow interestFlow : interestFlowList){
			month = interestFlow.getInterestMonth();
			interestAmount = interestFlow.getInterestAmount();
			// Several rows in one month are summed in decimal; 0.1 then 0.2 gives "0.3". The running
			// sum is parsed back from the string so the map stays String-typed for the response.
			if(interestMap.containsKey(String.valueOf(month))){
				interestMap.put(String.valueOf(month), 
						String.valueOf(new BigDecimal(interestMap.get(String.valueOf(month))).add(BigDecimal.valueOf(interestAmount)).doubleValue()));
			}else{
				// The first row of a month is stored as String.valueOf(double), so an amount of 5
				// becomes "5.0", which BigDecimal can parse on the next row.
				interestMap.put(String.valueOf(month), String.valueOf(interestAmount));
			}
		}
		return interestMap;
	}
	
	// Applies the same per-month folding to expected interest rows, using the expected month and
	// expected amount fields.
	private Map<String, String> takeExpectedInterestMap(List<ExpectedInterest> expectedInterestList) {
		Map<String, String> expectedInterestMap = new TreeMap<String, String>();
		long month = 0;
		double interestAmount = 0;
		for(ExpectedInterest ei : expectedInterestList){
			month = ei.getExpectedInterestMonth();
			interestAmount = ei.getExpectedInterestAmount();
			if(expectedInterestMap.containsKey(String.valueOf(month))){
				expectedInterestMap.put(String.valueOf(month), 
						String.valueOf(new BigDecimal(expectedInterestMap.get(String.valueOf(month))).add(BigDecimal.valueOf(interestAmount)).doubleValue()));
			}else{
				expectedInterestMap.put(String.valueOf(month), String.valueOf(interestAmount));
			}
		}
		return expectedInterestMap;
	}
	
	
	private List<ExpectedInterest> takeExpectedInterestList(
			ApplicationContext applicationContext, String userId) {
		EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext.getEntityDAO("expectedInterest");
		List<Condition> conditionList = new ArrayList<Condition>(2);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		// GRATE with today's compact date selects only months strictly after today. Today's own
		// rows are left to the booked-interest query.
		condition = new Condition("expectedInterestMonth", ConditionTypeEnum.GRATE, formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		
		List<Order> orderList = new ArrayList<Order>();
		Order order = new Order("expectedInterestMonth", OrderEnum.ASC);
		orderList.add(order);
		
		return expectedInterestDAO.inquireByCondition(conditionList, orderList);
	}

	// The LESS_EQUAL cut-off counts a row dated today as earned. The expected query starts
	// strictly after today, so that row is not counted twice.
	private List<InterestFlow> takeInterestFlowList(
			ApplicationContext applicationContext, String userId) {
		EntityDao<InterestFlow> interestDAO = applicationContext.getEntityDAO("interestFlow");
		List<Condition> conditionList = new ArrayList<Condition>(2);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("interestMonth", ConditionTypeEnum.LESS_EQUAL, formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		
		List<Order> orderList = new ArrayList<Order>();
		Order order = new Order("interestMonth", OrderEnum.ASC);
		orderList.add(order);
		
		return interestDAO.inquireByCondition(conditionList, orderList);
	}

	// replaceAll treats "-" as a regex and removes every hyphen, so "a-b-c" becomes "abc".
	private String formatDate(String date) {
		return date.replaceAll("-", "");
	}

	// Capacity 4 with load factor 1 lets four entries fit before any resize.
	Map<String, String> initMap(){
		return new HashMap<String, String>(4, 1);
	}
}
