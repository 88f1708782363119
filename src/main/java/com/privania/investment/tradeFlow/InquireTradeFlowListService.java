/*
 * Returns all of the logged-in user's trade-flow records that match the optional filters, as one
 * list with no paging. execute puts the session user's id into the request map, and buildCondition
 * turns that map into a userId equality filter plus up to four optional filters. buildOrder adds a
 * newest-first sort. The DAO's full result is stored on the shared ApplicationContext before
 * success is signalled. createTime is bounded by beginTime and endTime, while the dateTimeType
 * preset bounds tradeFlowTime.
 */
package com.privania.investment.tradeFlow;

import static com.privania.investment.tradeFlow.InquireTradeFlowListService.*;

import com.privania.entity.TradeFlow;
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
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.sql.Timestamp;
import java.text.DateFormat;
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
 * 查询用户交易流水
 */
@ServiceConfig(act = "inquireTradeFlowList", 
	description = "查询用户交易流水", 
	importantParameters = { 
			"session",
			"encryptType" },
	minorParameters = {
			"beginTime",
			"endTime",
			"dateTimeType",
			"tradeType"
	},
	validateParameters = {
			@Field(fieldName = "beginTime", fieldType = FieldTypeEnum.DATE, description = "起始时间"),
			@Field(fieldName = "endTime", fieldType = FieldTypeEnum.DATE, description = "终止时间"),
			@Field(fieldName = "dateTimeType", fieldType = FieldTypeEnum.TYINT, description = "时间条件类型; "+TRADE_DATETIME_DAY_7+":7最近天 "+TRADE_DATETIME_DAY_30+":1个月 "+TRADE_DATETIME_DAY_60+":2个月"+TRADE_DATETIME_DAY_90+":3个月"),
			@Field(fieldName = "tradeType", fieldType = FieldTypeEnum.TYINT, description = "交易类型; "+TRADE_TRADE_TYPE_PAY+":充值 "+TRADE_TRADE_TYPE_CASH+":提现 "+TRADE_TRADE_TYPE_INVESTMENT+":投资"+TRADE_TRADE_TYPE_INTEREST+":收益"+TRADE_TRADE_TYPE_REPAYMENT+":回收本金"),
			@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
			@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")
		},	
	returnParameters = {
			"tradeFlowId", 
			"userId",
			"operatorName", 
			"tradeFlowType", 
			"balance", 
			"tradeFlowAbstract", 
			"tradeFlowAmount",
			"feeAmount",
			"projectId",
			"claimsId",
			"tradeFlowStatus",
			"tradeFlowTime"},
	terminalType = TerminalTypeEnum.WEB,
	requestEncrypt = CryptEnum.AES, 
	responseEncrypt = CryptEnum.AES,
	responseType = ResponseTypeEnum.ENTITY_LIST_JSON, 
	requireLogin = LoginEnum.REQUIRE, 
	parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP)
public class InquireTradeFlowListService implements Service {
	
	private Logger logger = LogFactory.getInstance().getLogger(InquireTradeFlowListService.class);

	// dateTimeType request codes. The static import at the top lets the class annotation build its
	// description from them.
	public static final String TRADE_DATETIME_DAY_7 = "1";
	public static final String TRADE_DATETIME_DAY_30 = "2";
	public static final String TRADE_DATETIME_DAY_60 = "3";
	public static final String TRADE_DATETIME_DAY_90 = "4";
	
	// tradeType request codes, which are mapped to different stored numbers before filtering.
	public static final String TRADE_TRADE_TYPE_PAY = "1";
	public static final String TRADE_TRADE_TYPE_CASH = "2";
	public static final String TRADE_TRADE_TYPE_INVESTMENT = "3";
	public static final String TRADE_TRADE_TYPE_INTEREST = "4";
	public static final String TRADE_TRADE_TYPE_REPAYMENT = "5";
	
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// Only a copy of the map is stripped of session, so execute still sees the original.
		if(logger.isDebugEnabled()){
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		EntityDao<TradeFlow> entityDAO = applicationContext.getEntityDAO("tradeFlow");
		// buildCondition reads userId from the map; put overwrites any client-supplied value with
		// the session user's id.
		parameters.put("userId",String.valueOf(applicationContext.getUserId()));
		List<Condition> conditionList = buildCondition(parameters);
		List<Order> orderList = buildOrder(parameters);
		// No paging is applied, so the list holds every matching row for the user.
		List<TradeFlow> entityList = entityDAO.inquireByCondition(conditionList, orderList);
		// A null list becomes RollBackException, while an empty list still reaches success.
		if(null == entityList){
			throw new RollBackException("操作失败");
		}
		// Only the rows are set; no count or page total, matching the non-paged response type.
		applicationContext.setEntityList(entityList);
		applicationContext.success();
	}

	// Fixed sort on tradeFlowTime, descending, whatever the request contains.
	private List<Order> buildOrder(Map<String, String> parameters) {
		List<Order> orderList = new ArrayList<Order>(1);
		Order order = new Order("tradeFlowTime", OrderEnum.DESC);
		orderList.add(order);
		return orderList;
	}

	// Five conditions at most: userId, which is always added, then begin, end, preset and type.
	private List<Condition> buildCondition(Map<String, String> parameters) {
		String beginTime = parameters.get("beginTime");
		String endTime = parameters.get("endTime");
		String dateTimeType = parameters.get("dateTimeType");
		String tradeType = parameters.get("tradeType");
		List<Condition> conditionList = new ArrayList<Condition>(4);
		// only the logged-in user's own trade flows
		conditionList.add(new Condition("userId", ConditionTypeEnum.EQUAL, parameters.get("userId")));
		buildBeginTimeCondition(conditionList,beginTime);
		buildEndTimeCondition(conditionList,endTime);
		buildDateTimeTypeCondition(conditionList,dateTimeType);
		buildTradeTypeCondition(conditionList,tradeType);
		return conditionList;
	}
	
	// Request code to stored value: 1→1, 2→5, 3→2, 4→3, 5→4. For example, "4" filters on tradeType
	// = 3. Any other code leaves the query without a type filter.
	private void buildTradeTypeCondition(List<Condition> conditionList, String tradeType) {
		// Needed because switching on a null String throws NullPointerException.
		if(null == tradeType){
			return;
		}
		Condition condition;
		switch(tradeType){
		case TRADE_TRADE_TYPE_PAY:
			condition = new Condition("tradeType", ConditionTypeEnum.EQUAL, String.valueOf(1));
			conditionList.add(condition);
			break;
		case TRADE_TRADE_TYPE_CASH:
			condition = new Condition("tradeType", ConditionTypeEnum.EQUAL, String.valueOf(5));
			conditionList.add(condition);
			break;
		case TRADE_TRADE_TYPE_INVESTMENT:
			condition = new Condition("tradeType", ConditionTypeEnum.EQUAL, String.valueOf(2));
			conditionList.add(condition);
			break;
		case TRADE_TRADE_TYPE_INTEREST:
			condition = new Condition("tradeType", ConditionTypeEnum.EQUAL, String.valueOf(3));
			conditionList.add(condition);
			break;
		case TRADE_TRADE_TYPE_REPAYMENT:
			condition = new Condition("tradeType", ConditionTypeEnum.EQUAL, String.valueOf(4));
			conditionList.add(condition);
			break;
		default:
			break;
		}
	}

	// Lower bound on tradeFlowTime, counted back from midnight today. With today parsed as 10
	// April, "2" yields 10 March 00:00 and "4" yields 10 January 00:00. Calendar clamps month
	// steps, so 31 July minus three months is 30 April.
	private void buildDateTimeTypeCondition(List<Condition> conditionList,String dateTimeType) {
		if(null == dateTimeType){
			return;
		}
		// getCalendar runs before the switch, so its RollBackException can fire even for an
		// unrecognised code.
		Calendar calendar = getCalendar();
		Condition condition;
		switch(dateTimeType){
		case TRADE_DATETIME_DAY_7:
			calendar.add(Calendar.DATE, -7);
			condition = new Condition("tradeFlowTime", ConditionTypeEnum.GRATE_EQUAL, DateTimeUtils.timestamp2Str(new Timestamp(calendar.getTime().getTime())));
			conditionList.add(condition);
			break;
		case TRADE_DATETIME_DAY_30:
			calendar.add(Calendar.MONTH, -1);
			condition = new Condition("tradeFlowTime", ConditionTypeEnum.GRATE_EQUAL, DateTimeUtils.timestamp2Str(new Timestamp(calendar.getTime().getTime())));
			conditionList.add(condition);
			break;
		case TRADE_DATETIME_DAY_60:
			calendar.add(Calendar.MONTH, -2);
			condition = new Condition("tradeFlowTime", ConditionTypeEnum.GRATE_EQUAL, DateTimeUtils.timestamp2Str(new Timestamp(calendar.getTime().getTime())));
			conditionList.add(condition);
			break;
		case TRADE_DATETIME_DAY_90:
			calendar.add(Calendar.MONTH, -3);
			condition = new Condition("tradeFlowTime", ConditionTypeEnum.GRATE_EQUAL, DateTimeUtils.timestamp2Str(new Timestamp(calendar.getTime().getTime())));
			conditionList.add(condition);
			break;
		default:
			break;
		}
	}

	// No end-of-day adjustment; the bound compares createTime against the raw string.
	private void buildEndTimeCondition(List<Condition> conditionList, String endTime) {
		if(null == endTime){
			return;
		}
		// Inclusive bound: a row whose createTime equals the given value is kept.
		Condition condition = new Condition("createTime", ConditionTypeEnum.LESS_EQUAL, endTime);
		conditionList.add(condition);
	}

	// Inclusive lower bound on createTime, taken verbatim from the request.
	private void buildBeginTimeCondition(List<Condition> conditionList, String beginTime) {
		if(null == beginTime){
			return;
		}
		Condition condition = new Condition("createTime", ConditionTypeEnum.GRATE_EQUAL, beginTime);
		conditionList.add(condition);
	}
	
	// Parses DateTimeUtils.currentDay() with yy-MM-dd, so the time of day becomes midnight, and
	// wraps ParseException in RollBackException. A fresh SimpleDateFormat per call avoids sharing
	// that thread-unsafe class.
	private Calendar getCalendar(){
		DateFormat df =new SimpleDateFormat("yy-MM-dd"); 
		Date date = null;
		try {
			date  = df.parse(DateTimeUtils.currentDay());
		} catch (ParseException e) {
			throw new RollBackException("操作失败");
		}
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl;
	}

}
