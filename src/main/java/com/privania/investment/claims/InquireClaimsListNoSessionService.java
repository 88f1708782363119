/*
 * Lists claims transfers to callers without a session, filtered and sorted by optional request
 * codes and enriched with project data. buildCondition turns the apr, progress and account codes
 * into range conditions, and buildOrder turns orderby into a sort list; both go into a single
 * inquireByCondition call. Each returned Claims becomes a map, its Project is loaded by projectId,
 * and fields are added for the project's name, rate, URL and lend dates, the months between those
 * dates, the amount still open and the server's current day. A null query result rolls back, and
 * the maps go out under claimsList.
 */
package com.privania.investment.claims;

import com.privania.entity.Claims;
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
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/*
 * 查询债权转让列表(无session)
 * 
 */
@ServiceConfig(
		act = "inquireClaimsListNoSession", 
		importantParameters = { 
				"encryptType"}, 
		minorParameters = { 
				"apr", 
				"progress", 
				"account", 
				"orderby" },
		requestEncrypt = CryptEnum.SIGN, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN,
		responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON,
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.NOT_REQUIRE,
		returnParameters = { 
				"claimsId",
				"projectId", 
				"projectName",
				"userId",
				"annualizedReturnRate",
				"claimsEndDate",
				"allowance",
				"claimsAmount",
				"claimsProgress",
				"createTime",
				"rawAnnualizedReturnRate",
				"projectUserRelationId",
				"currentServerTime",
				"needClaimAmount",
				"lendDeadlineByMonthNum",
				"projectURL",
				"lendMoneyDate",
				"lendStartDate"},
		description = "查询债权转让列表",
		validateParameters = { 
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), 
				@Field(fieldName = "apr", fieldType = FieldTypeEnum.TYINT, description = "年化利率条件;1:10%以下  2:10%-15% 3:15%-20%"),
				@Field(fieldName = "progress", fieldType = FieldTypeEnum.TYINT, description = "债权进度条件;1:50%以下  2:50%-80% 3:80%以上"),
				@Field(fieldName = "account", fieldType = FieldTypeEnum.TYINT, description = "债权金额条件;1:10W以下  2:10W-20W 3:20W-50W 4:50W以上"),
				@Field(fieldName = "orderby", fieldType = FieldTypeEnum.CHAR32, description = "排序条件;1:apr_([up|down])年化利率(升降)2:account_([up|down])债权金额3:progress_([up|down])债权进度")})
public class InquireClaimsListNoSessionService implements Service{

	private Logger logger=LogFactory.getInstance().getLogger(InquireClaimsListNoSessionService.class);
	@Override
	public void execute() {
		ApplicationContext applicationContext=ApplicationContext.CTX;
		Map<String,String> parameters=applicationContext.getSimpleMapParameters();
		if(logger.isDebugEnabled()){
			// session token is left out of the log
			Map<String,String> logParameters=null==parameters?null:new HashMap<String,String>(parameters);
			if(null!=logParameters)
				logParameters.remove("session");
			logger.debug("parameters={}",logParameters);
		}
		EntityDao<Claims> entityDAO=applicationContext.getEntityDAO("claims");
		// Codes outside the handled ones add no condition, so an unknown apr, progress or account
		// value acts the same as leaving it out.
		List<Condition> conditionList=buildCondition(parameters);
		List<Order> orderList=buildOrder(parameters);
		List<Claims> entityList=entityDAO.inquireByCondition(conditionList, orderList);
		if(null==entityList){
			throw new RollBackException("操作失败");
		}
		EntityDao<Project> projectDAO=applicationContext.getEntityDAO("project");
		List<Map<String,String>> rstList=new ArrayList<Map<String,String>>();
		for(Claims claims:entityList){
			Map<String,String> claimsMap=claims.toMap();
			PrimaryKey pk=new PrimaryKey();
			pk.putKeyField("projectId", String.valueOf(claims.getProjectId()));
			// Each claim triggers its own project lookup by primary key.
			Project prj=projectDAO.inqurieByKey(pk);
			claimsMap.put("rawAnnualizedReturnRate", String.valueOf(prj.getAnnualizedReturnRate()));
			claimsMap.put("projectName", prj.getProjectName());
			claimsMap.put("currentServerTime", DateTimeUtils.currentDay());
			// needClaimAmount is what remains open; for example, a claim of 50000 with 20000
			// already taken gives 30000.
			claimsMap.put("needClaimAmount", String.valueOf(claims.getClaimsAmount()-claims.getCurrentClaimAmount()));
			// Both dates are formatted first so takeDiffMonthNum receives yyyy-MM-dd strings, with
			// lendMoneyDate as the end of the month count.
			String lendMoneyDate=formatDate(prj.getLendMoneyDate());
			String lendStartDate=formatDate(prj.getLendStartDate());
			claimsMap.put("lendMoneyDate", lendMoneyDate);
			claimsMap.put("lendStartDate", lendStartDate);
			claimsMap.put("lendDeadlineByMonthNum", String.valueOf(takeDiffMonthNum(lendMoneyDate, lendStartDate)));
			String projectURL=prj.getProjectURL();
			// The stored projectURL is turned into a full address by prefixing the upload base
			// URL.
			claimsMap.put("projectURL", applicationContext.getUploadURL()+projectURL);
			rstList.add(claimsMap);
		}
		Map rstMap=new HashMap<String,Object>(2,1.0f);
		rstMap.put("claimsList", rstList);
		applicationContext.setListMapData(rstMap);
		applicationContext.success();
	}
	
	// Builds at most two orders: the chosen sort key, if orderby matches one of six values, then
	// createTime descending as a tie-breaker. A missing or unrecognized orderby leaves only
	// createTime descending. For example, apr_down gives annualizedReturnRate DESC, then
	// createTime DESC.
	private List<Order> buildOrder(Map<String,String> parameters){
		List<Order> orderList=new ArrayList<Order>();
		String orderby=parameters.get("orderby");
		Order order;
		if(isNull(orderby)){
			order=new Order("createTime", OrderEnum.DESC);
			orderList.add(order);
			return orderList;
		}
		// The null check above must stay before this switch, because switching on a null String
		// throws NullPointerException.
		switch(orderby){
			case "apr_up":{
				order=new Order("annualizedReturnRate", OrderEnum.ASC);
				orderList.add(order);
				break;
			}
			case "apr_down":{
				order=new Order("annualizedReturnRate", OrderEnum.DESC);
				orderList.add(order);
				break;
			}
			case "account_up":{
				order=new Order("claimsAmount", OrderEnum.ASC);
				orderList.add(order);
				break;
			}
			case "account_down":{
				order=new Order("claimsAmount", OrderEnum.DESC);
				orderList.add(order);
				break;
			}
			case "progress_up":{
				order=new Order("claimsProgress", OrderEnum.ASC);
				orderList.add(order);
				break;
			}
			case "progress_down":{
				order=new Order("claimsProgress", OrderEnum.DESC);
				orderList.add(order);
				break;
			}
			default:break;
		}
		order=new Order("createTime", OrderEnum.DESC);
		orderList.add(order);
		return orderList;
	}
	
	// Each parameter maps independently, so the list ends up holding from zero to six conditions.
	private List<Condition> buildCondition(Map<String,String> parameters){
		String apr=parameters.get("apr");
		String progress=parameters.get("progress");
		String account=parameters.get("account");
		List<Condition> conditionList=new ArrayList<Condition>(5);
		buildAprCondition(conditionList,apr);
		buildProgressCondition(conditionList,progress);
		buildAccountCondition(conditionList,account);
		return conditionList;
	}
	
	// Codes 1 to 4 add bounds on claimsAmount; any other value adds nothing. Bounds are inclusive
	// on both sides, so an amount of exactly 100000 matches both code 1 and code 2.
	private void buildAccountCondition(List<Condition> conditionList,String account){
		if(isNull(account)){
			return;
		}
		Condition condition;
		switch(account){
			case "1":{
				condition=new Condition("claimsAmount",ConditionTypeEnum.LESS_EQUAL,"100000");
				conditionList.add(condition);
				break;
			}
			case "2":{
				condition=new Condition("claimsAmount",ConditionTypeEnum.GRATE_EQUAL,"100000");
				conditionList.add(condition);
				condition=new Condition("claimsAmount",ConditionTypeEnum.LESS_EQUAL,"200000");
				conditionList.add(condition);
				break;
			}
			case "3":{
				condition=new Condition("claimsAmount",ConditionTypeEnum.GRATE_EQUAL,"200000");
				conditionList.add(condition);
				condition=new Condition("claimsAmount",ConditionTypeEnum.LESS_EQUAL,"500000");
				conditionList.add(condition);
				break;							
			}
			case "4":{
				condition=new Condition("claimsAmount",ConditionTypeEnum.GRATE_EQUAL,"500000");
				conditionList.add(condition);
				break;
			}
			default:break;
		}
	}
	
	// Progress is compared as a fraction: code 1 is at most 0.50, code 2 is 0.50 to 0.80 and code
	// 3 is at least 0.80. All bounds are inclusive, so a progress of exactly 0.50 matches both
	// code 1 and code 2.
	private void buildProgressCondition(List<Condition> conditionList,String progress){
		if(isNull(progress)){
			return;
		}
		Condition condition;
		switch(progress){
			case "1":{
				condition=new Condition("claimsProgress",ConditionTypeEnum.LESS_EQUAL,"0.50");
				conditionList.add(condition);
				break;
			}
			case "2":{
				condition=new Condition("claimsProgress",ConditionTypeEnum.GRATE_EQUAL,"0.50");
				conditionList.add(condition);
				condition=new Condition("claimsProgress",ConditionTypeEnum.LESS_EQUAL,"0.80");
				conditionList.add(condition);
				break;
			}
			case "3":{
				condition=new Condition("claimsProgress",ConditionTypeEnum.GRATE_EQUAL,"0.80");
				conditionList.add(condition);
				break;							
			}
			default:break;
		}
	}	
	
	// Rates are compared as fractions: code 1 is at most 0.10, code 2 is 0.10 to 0.15 and code 3
	// is 0.15 to 0.20, all inclusive. No code covers rates above 0.20, and other values add
	// nothing.
	private void buildAprCondition(List<Condition> conditionList,String apr){
		if(isNull(apr))
			return;
		Condition condition;
		switch(apr){
			case "1":{
				condition=new Condition("annualizedReturnRate",ConditionTypeEnum.LESS_EQUAL,"0.10");
				conditionList.add(condition);
				break;
			}
			case "2":{
				condition=new Condition("annualizedReturnRate",ConditionTypeEnum.GRATE_EQUAL,"0.10");
				conditionList.add(condition);
				condition=new Condition("annualizedReturnRate",ConditionTypeEnum.LESS_EQUAL,"0.15");
				conditionList.add(condition);
				break;
			}
			case "3":{
				condition=new Condition("annualizedReturnRate",ConditionTypeEnum.GRATE_EQUAL,"0.15");
				conditionList.add(condition);
				condition=new Condition("annualizedReturnRate",ConditionTypeEnum.LESS_EQUAL,"0.20");
				conditionList.add(condition);
				break;							
			}
			default:break;
		}
	}
	
	public boolean isNotNull(Object obj) {
		return null != obj;
	}

	// Only tests for null; an empty string still counts as present and reaches the switch, where
	// it matches no case.
	public boolean isNull(Object obj) {
		return null == obj;
	}
	/*
	 * 计算两个日期相差的自然月数（不足一月不计）
	 * 
	 */
	private long takeDiffMonthNum(String day1,String day2){
		
	
			// The two parses only check that both strings begin with a parseable yyyy-MM-dd date;
			// a failure rolls back, and the parsed values are discarded.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
			try {
				df.parse(day1);
				df.parse(day2);
			} catch (ParseException e) {
				throw new RollBackException("操作失败");
			}
			// Whole calendar months, e.g. 2024-01-15 to 2025-01-15 gives 12 and to 2025-01-14
			// gives 11; a lendMoneyDate before lendStartDate gives a negative count.
			return ChronoUnit.MONTHS.between(LocalDate.parse(day2.substring(0, 10)), LocalDate.parse(day1.substring(0, 10)));
		}
	
	// Renders a Date as the ten-character yyyy-MM-dd form that the substring(0, 10) in
	// takeDiffMonthNum expects.
	private String formatDate(Date date){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
}
