/*
 * Serves one page of the logged-in user's trade-flow records. execute reads the request map and
 * puts the session user's id into it. It passes the map to buildCondition, which always adds a
 * userId equality filter and then one optional filter each for beginTime, endTime, the
 * dateTimeType preset and tradeType. buildOrder supplies a descending tradeFlowTime sort. The DAO
 * returns a page model whose rows, total count and page total are stored on the shared
 * ApplicationContext before success is signalled. The explicit time bounds target createTime while
 * the preset targets tradeFlowTime, so both kinds can be sent in one request.
 */
package com.privania.investment.tradeFlow;

import static com.privania.investment.tradeFlow.InquirePageTradeFlowListService.*;

import com.privania.entity.TradeFlow;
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
 * 分页查询用户交易流水
 */
@ServiceConfig(act = "inquirePageTradeFlowList", 
	description = "分页查询用户交易流水", 
	importantParameters = { "session",
			"pageCount", 
			"pageNo",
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
			@Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"), 
			@Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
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
	responseType = ResponseTypeEnum.ENTITY_LIST_JSON_PAGE, 
	requireLogin = LoginEnum.REQUIRE, 
	parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP)
public class InquirePageTradeFlowListService implements Service {
	
	private Logger logger = LogFactory.getInstance().getLogger(InquirePageTradeFlowListService.class);

	// Request codes for dateTimeType. The class annotation reads them through the static import of
	// this same class, because a class's own members are not in scope inside its annotations.
	public static final String TRADE_DATETIME_DAY_7 = "1";
	public static final String TRADE_DATETIME_DAY_30 = "2";
	public static final String TRADE_DATETIME_DAY_60 = "3";
	public static final String TRADE_DATETIME_DAY_90 = "4";
	
	// Request codes for tradeType. They are not the stored tradeType values;
	// buildTradeTypeCondition maps each code to a different number.
	public static final String TRADE_TRADE_TYPE_PAY = "1";
	public static final String TRADE_TRADE_TYPE_CASH = "2";
	public static final String TRADE_TRADE_TYPE_INVESTMENT = "3";
	public static final String TRADE_TRADE_TYPE_INTEREST = "4";
	public static final String TRADE_TRADE_TYPE_REPAYMENT = "5";
	
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// A copy is logged, so removing session leaves the live parameter map intact for the rest
		// of execute.
		if(logger.isDebugEnabled()){
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		// Both paging values stay strings until the DAO call, where Integer.parseInt throws
		// NumberFormatException on null or non-numeric text.
		String pageCount = parameters.get("pageCount");
		String pageNo = parameters.get("pageNo");
		EntityDao<TradeFlow> entityDAO = applicationContext.getEntityDAO("tradeFlow");
		// buildCondition reads userId from this map. Map.put replaces any userId the client sent,
		// so the filter uses the session user's id.
		parameters.put("userId",String.valueOf(applicationContext.getUserId()));
		List<Condition> conditionList = buildCondition(parameters);
		List<Order> orderList = buildOrder(parameters);
		// pageNo is passed before pageCount; swapping them would return the wrong slice.
		PageModel<TradeFlow> entityPageModel = entityDAO.inquirePageByCondition(conditionList, Integer.parseInt(pageNo), Integer.parseInt(pageCount), orderList);
		List<TradeFlow> entityList = entityPageModel.getDataList();
		// A null list aborts with RollBackException, but an empty list still reaches success.
		if(null == entityList){
			throw new RollBackException("操作失败");
		}
		applicationContext.setEntityList(entityList);
		// The total count and page total come from the same page model as this page's rows.
		applicationContext.setCount(entityPageModel.getTotalCount());
		applicationContext.setTotalPage(entityPageModel.getTotalPage());
		applicationContext.success();
	}

	// The initial capacity of 4 is only a size hint; up to five conditions are added, in the order
	// userId, begin, end, preset, type.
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
	
	// Maps request codes to stored values: 1→1, 2→5, 3→2, 4→3, 5→4. For example, a request with
	// tradeType "2" filters on tradeType = 5. An unknown code adds nothing, so results are not
	// filtered by type.
	private void buildTradeTypeCondition(List<Condition> conditionList, String tradeType) {
		// A switch on a null String throws NullPointerException, so the absent case must return
		// first.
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

	// Turns a preset into an inclusive lower bound on tradeFlowTime, counted back from midnight of
	// the current day. If today parses to 15 March, "1" gives 8 March 00:00 and "3" gives 15
	// January 00:00. Month steps clamp the day, so 31 May minus one month is 30 April.
	private void buildDateTimeTypeCondition(List<Condition> conditionList,String dateTimeType) {
		if(null == dateTimeType){
			return;
		}
		// The calendar is built before the switch, so an unparsable current day fails the request
		// even when the code is unknown.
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

	// endTime is used exactly as sent, with no rounding to the end of a day.
	private void buildEndTimeCondition(List<Condition> conditionList, String endTime) {
		if(null == endTime){
			return;
		}
		// The bound is inclusive, so rows created at the given endTime are kept.
		Condition condition = new Condition("createTime", ConditionTypeEnum.LESS_EQUAL, endTime);
		conditionList.add(condition);
	}

	// Inclusive lower bound on createTime; the string is passed through as sent.
	private void buildBeginTimeCondition(List<Condition> conditionList, String beginTime) {
		if(null == beginTime){
			return;
		}
		Condition condition = new Condition("createTime", ConditionTypeEnum.GRATE_EQUAL, beginTime);
		conditionList.add(condition);
	}
	
	// Returns a Calendar at midnight of the current day by parsing DateTimeUtils.currentDay() with
	// the yy-MM-dd pattern. A parse failure becomes RollBackException. A new SimpleDateFormat is
	// created per call because that class is not thread-safe.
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

	// Always sorts by tradeFlowTime descending, so page 1 holds the newest flows.
	private List<Order> buildOrder(Map<String, String> parameters) {
		List<Order> orderList = new ArrayList<Order>(1);
		Order order = new Order("tradeFlowTime", OrderEnum.DESC);
		orderList.add(order);
		return orderList;
	}

}
