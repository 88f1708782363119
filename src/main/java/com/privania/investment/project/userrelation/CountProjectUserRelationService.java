/*
 * Gathers per-user investment statistics for the logged-in caller and returns them as a string
 * map. Five figures come from hand-built SQL aggregates run through the projectUserRelation DAO:
 * total projects, repaying projects, settled projects, projects with transferred claims, and
 * invested amount. Received interest is a sixth SQL aggregate over interestFlow. Expected interest
 * is summed in Java from two condition queries on expectedInterest. The SQL strings are built
 * once, at class initialization, by static take* methods. Each build* method binds the user id,
 * reads the single "total" column, and turns a null total into zero. execute combines the results
 * and formats the interest values to two decimals.
 */
package com.privania.investment.project.userrelation;

import com.privania.entity.ExpectedInterest;
import com.privania.entity.InterestFlow;
import com.privania.entity.ProjectUserRelation;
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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
   * 统计用户直投信息
  *
 */
@ServiceConfig(
	act="countProjectUserRelation",
	importantParameters={"session","encryptType"},
	requestEncrypt=CryptEnum.AES,
	parametersWrapperType=ParameterWrapperTypeEnum.SIMPLE_MAP,
	responseEncrypt=CryptEnum.AES,
	responseType=ResponseTypeEnum.MAP_DATA_JSON,
	terminalType=TerminalTypeEnum.WEB,
	requireLogin=LoginEnum.REQUIRE,
	returnParameters={
			"total",
			"repayment",
			"complete",
			"assignment",
			"amount",
			"interest",
			"expectedInterest",
			"recoveryInterest",
	}, 
	description = "用户直投信息统计", 
	validateParameters = {
			@Field(fieldName="session",fieldType=FieldTypeEnum.CHAR1024,description="session信息"),
			@Field(fieldName="encryptType",fieldType=FieldTypeEnum.TYINT,description="加密类型"),
	}
)
public class CountProjectUserRelationService implements Service {
	
	private Logger logger=LogFactory.getInstance().getLogger(CountProjectUserRelationService.class);
	
	// The table names are compile-time constants, so the static SQL fields initialized from them
	// can safely use them during class initialization.
	private static final String PROJECT_USER_RELATION_TABLE_NAME="projectUserRelation";
	
	private static final String PROJECT_TABLE_NAME="project";
	
	private static final String CLAIMS_USER_RELATION_TABLE_NAME="claimsUserRelation";
	
	private static final String INTEREST_FLOW_TABLE_NAME="interestFlow";
	
	private static final String EXPECTED_INTEREST_TABLE_NAME="expectedInterest";
	
	/**
	 * 直投项目总数
	 */
	private static final String TOTAL_SQL=takeTotalSQL();

	/**
	 * 还款中数量
	 */
	private static final String REPAYMENT_SQL=takeRepayment();
	
	/**
	 * 已结清数量
	 */
	private static final String COMPLETE_SQL=takeCompletion();
	
	/**
	 * 已债权转让项目数量
	 */
	private static final String ASSIGNMENT_SQL=takeAssignment();
	
	/**
	 * 累计直投总金额（元）
	 */
	private static final String AMOUNT_SQL=takeAmount();
	
	/**
	 * 已收利息（元）
	 */
	private static final String INTEREST_FLOW_SQL=takeInterestFlow();
	
	
	@Override
	public void execute() {
		
		ApplicationContext applicationContext=ApplicationContext.CTX;
		Map<String,String> parameters=applicationContext.getSimpleMapParameters();
		if(logger.isDebugEnabled()){
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		EntityDao<ProjectUserRelation> entityDAO=applicationContext.getEntityDAO(PROJECT_USER_RELATION_TABLE_NAME);
		// The user id comes from the logged-in session, which this service requires. It is bound
		// as the only ? parameter in every query below.
		String userId=String.valueOf(applicationContext.getUserId());
		
		// 直投项目总数
		long total=buildTotal(entityDAO, userId);
		// 还款中数量
		long repayment=buildRepayment(entityDAO, userId);
		// 已结清数量
		long complete=buildCompletion(entityDAO, userId);
		// 已债权转让项目数量
		long assignment=buildAssignment(entityDAO, userId);
		// 累计直投总金额（元）
		long amount=buildAmount(entityDAO, userId);
		// 已收利息（元）
		double recoveryInterest=buildInterestFlow(entityDAO, userId);
		// 待收利息（元）
		double expectedInterest=buildExpectedInterest(applicationContext,userId);
		// 累计利息(已收+待收)
		double interest=recoveryInterest+expectedInterest;
		
		// Capacity 8 with load factor 1 gives a resize threshold of 8, so the eight keys put below
		// fit without rehashing.
		Map<String,String> rstMap=this.initMap(8,1f);
		rstMap.put("total", String.valueOf(total));
		rstMap.put("repayment", String.valueOf(repayment));
		rstMap.put("complete", String.valueOf(complete));
		rstMap.put("assignment", String.valueOf(assignment));
		rstMap.put("amount", String.valueOf(amount));
		// Total interest is summed as doubles before truncation. For example, 10.255 received plus
		// 3.1 expected gives 13.355, which is shown as "13.35".
		rstMap.put("interest", this.formatNum(interest));
		rstMap.put("recoveryInterest", this.formatNum(recoveryInterest));
		rstMap.put("expectedInterest", this.formatNum(expectedInterest));
		applicationContext.setMapData(rstMap);
		applicationContext.success();
	}
	
	/**
	 * 获得待收利息(债权转让时该笔债权的代收利息 + 未还款项目待收利息)
	 * @param applicationContext
	 * @param userId
	 * @return
	 */
	private double buildExpectedInterest(ApplicationContext applicationContext,String userId){
		EntityDao<ExpectedInterest> expectedInterestDAO=applicationContext.getEntityDAO(EXPECTED_INTEREST_TABLE_NAME);
		EntityDao<InterestFlow> interestDAO=applicationContext.getEntityDAO(INTEREST_FLOW_TABLE_NAME);
		
		// The same DAO and the same summing routine serve both interest types. Only the condition
		// list differs, and it is reassigned between the two calls.
		List<Condition> conditionList=this.buildExpectedInvestmentInterestCondition(userId);
		double investmentInterest=this.takeExpectedInterest(userId, expectedInterestDAO, interestDAO, conditionList);
		conditionList=this.buildExpectedClaimsInterestCondition(userId);
		double claimsInterest=this.takeExpectedInterest(userId, expectedInterestDAO, interestDAO, conditionList);
		return investmentInterest+claimsInterest;
	}
	
	// Adds expectedInterestAmount over every matching row. An empty result list yields 0.
	private double takeExpectedInterest(String userId,EntityDao<ExpectedInterest> expectedInterestDAO,EntityDao<InterestFlow> interestDAO,List<Condition> conditionList){
		
		List<ExpectedInterest> expectedInterestList=expectedInterestDAO.inquireByCondition(conditionList);
		
		double total=0;
		for (ExpectedInterest ei : expectedInterestList) {
			total+=ei.getExpectedInterestAmount();
		}
		return total;
	}
	
	// The three conditions are userId, expectedInterestType 1, and expectedInterestMonth compared
	// by GRATE against today's date stripped of hyphens.
	private List<Condition> buildExpectedInvestmentInterestCondition(String userId){
		List<Condition> conditionList=new ArrayList<Condition>(3);
		
		Condition condition=new Condition("userId",ConditionTypeEnum.EQUAL,userId);
		conditionList.add(condition);
		
		condition=new Condition("expectedInterestType",ConditionTypeEnum.EQUAL,String.valueOf(1));
		conditionList.add(condition);
		
		// The current day is rebuilt on every call, so the cut-off moves with the date the request
		// runs on.
		condition=new Condition("expectedInterestMonth",ConditionTypeEnum.GRATE,formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		
		return conditionList;
	}
	
	private String formatDate(String date){
		// replaceAll takes a regex, but "-" has no special meaning there, so every hyphen is
		// simply removed and only digits remain.
		return date.replaceAll("-", "");
	}
	
	// Identical to the type 1 builder except for expectedInterestType 2. The two results are added
	// in buildExpectedInterest.
	private List<Condition> buildExpectedClaimsInterestCondition(String userId){
		List<Condition> conditionList=new ArrayList<Condition>(3);
		
		Condition condition=new Condition("userId",ConditionTypeEnum.EQUAL,userId);
		conditionList.add(condition);
		
		condition=new Condition("expectedInterestType",ConditionTypeEnum.EQUAL,String.valueOf(2));
		conditionList.add(condition);
		
		condition=new Condition("expectedInterestMonth",ConditionTypeEnum.GRATE,formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		
		return conditionList;
	}
	
	private double buildInterestFlow(EntityDao<ProjectUserRelation> entityDAO,String userId){
		Map<String,String> dataMap=this.initMap(2,1f);
		dataMap.put("userId", userId);
		
		// The DAO is given the table name, the SQL, the positional values for each ?, and a
		// name-to-value map. The same userId goes into both.
		List<Map<String,String>> rstTotal=entityDAO.executeQueryBySql(
				new String[]{INTEREST_FLOW_TABLE_NAME},
				INTEREST_FLOW_SQL, 
				new String[]{userId}, 
				dataMap);
		if(null==rstTotal)
			throw new RollBackException("操作失败");
		
		// SUM over no matching rows yields SQL NULL, so a user with no interest flow gets "0". The
		// code assumes the aggregate always returns one row, so get(0) exists.
		String interestFlow=rstTotal.get(0).get("total")==null?"0":rstTotal.get(0).get("total");
		
		return Double.valueOf(interestFlow);
	}
	
	// Sums interestAmount across all interestFlow rows of the user, with no date or status filter.
	private static String takeInterestFlow(){
		StringBuilder sql=new StringBuilder();
		sql.append(" SELECT SUM(interestAmount) AS total FROM ");
		sql.append(INTEREST_FLOW_TABLE_NAME);
		sql.append(" WHERE userId = ? ");
		return sql.toString();
	}
	
	private static String takeExpectedInterest(){
		StringBuilder sql=new StringBuilder();
		sql.append(" SELECT SUM(interestAmount) AS total FROM ");
		sql.append(EXPECTED_INTEREST_TABLE_NAME);
		sql.append(" WHERE userId = ? ");
		return sql.toString();
	}
	
	private long buildAmount(EntityDao<ProjectUserRelation> entityDAO,String userId){
		Map<String,String> dataMap=this.initMap(2,1f);
		dataMap.put("userId", userId);
		
		List<Map<String,String>> rstTotal=entityDAO.executeQueryBySql(
				new String[]{PROJECT_USER_RELATION_TABLE_NAME},
				AMOUNT_SQL, 
				new String[]{userId}, 
				dataMap);
		if(null==rstTotal)
			throw new RollBackException("操作失败");
		
		String amount=rstTotal.get(0).get("total")==null?"0":rstTotal.get(0).get("total");
		
		// Long.valueOf needs an integer string, so the summed investmentAmount must come back
		// without a fractional part.
		return Long.valueOf(amount);
	}
	
	// SUM of investmentAmount over the user's projectUserRelation rows. Several investments in one
	// project are all counted.
	private static String takeAmount(){
		StringBuilder sql=new StringBuilder();
		sql.append(" SELECT SUM(investmentAmount) AS total FROM ");
		sql.append(PROJECT_USER_RELATION_TABLE_NAME);
		sql.append(" WHERE userId = ? ");
		return sql.toString();
	}
	
	private long buildAssignment(EntityDao<ProjectUserRelation> entityDAO,String userId){
		Map<String,String> dataMap=this.initMap(2,1f);
		dataMap.put("userId", userId);
		
		List<Map<String,String>> rstTotal=entityDAO.executeQueryBySql(
				new String[]{PROJECT_USER_RELATION_TABLE_NAME},
				ASSIGNMENT_SQL, 
				new String[]{userId}, 
				dataMap);
		if(null==rstTotal)
			throw new RollBackException("操作失败");
		
		String assignment=rstTotal.get(0).get("total")==null?"0":rstTotal.get(0).get("total");
		
		return Long.valueOf(assignment);
	}
	
	private long buildCompletion(EntityDao<ProjectUserRelation> entityDAO,String userId){
		Map<String,String> dataMap=this.initMap(2,1f);
		dataMap.put("userId", userId);
		
		List<Map<String,String>> rstTotal=entityDAO.executeQueryBySql(
				new String[]{PROJECT_USER_RELATION_TABLE_NAME},
				COMPLETE_SQL, 
				new String[]{userId}, 
				dataMap);
		if(null==rstTotal)
			throw new RollBackException("操作失败");
		
		String completion=rstTotal.get(0).get("total")==null?"0":rstTotal.get(0).get("total");
		
		return Long.valueOf(completion);
	}
	
	private static String takeAssignment(){
		StringBuilder sql=new StringBuilder();
		// Counts the distinct projects behind the user's claimsUserRelation rows. Because the
		// WHERE clause tests pur.userId, claims rows with no joined relation are excluded despite
		// the LEFT JOIN.
		sql.append(" SELECT COUNT(DISTINCT pur.projectId) AS total FROM ");
		sql.append(CLAIMS_USER_RELATION_TABLE_NAME);
		sql.append(" cur LEFT JOIN ");
		sql.append(PROJECT_USER_RELATION_TABLE_NAME);
		sql.append(" pur ON pur.projectUserRelationId = cur.projectUserRelationId ");
		sql.append(" WHERE pur.userId = ? ");
		return sql.toString();
	}
	
	private static String takeCompletion(){
		StringBuilder sql=new StringBuilder();
		sql.append(" SELECT COUNT(DISTINCT p.projectId) AS total FROM ");
		sql.append(PROJECT_USER_RELATION_TABLE_NAME);
		sql.append(" pur LEFT JOIN ");
		sql.append(PROJECT_TABLE_NAME);
		sql.append(" p ON pur.projectId = p.projectId ");
		// The status value is appended as literal SQL text, not bound, so the only ? left is the
		// user id.
		sql.append(" WHERE pur.userId = ? AND p.projectStatus = ");
		// 已结清状态
		sql.append(4);
		return sql.toString();
	}
	
	private long buildRepayment(EntityDao<ProjectUserRelation> entityDAO,String userId){
		Map<String,String> dataMap=this.initMap(2,1f);
		dataMap.put("userId", userId);
		
		List<Map<String,String>> rstTotal=entityDAO.executeQueryBySql(
				new String[]{PROJECT_USER_RELATION_TABLE_NAME},
				REPAYMENT_SQL, 
				new String[]{userId}, 
				dataMap);
		if(null==rstTotal)
			throw new RollBackException("操作失败");
		
		String repayment=rstTotal.get(0).get("total")==null?"0":rstTotal.get(0).get("total");
		
		return Long.valueOf(repayment);
	}
	
	// Same shape as the settled-projects query, differing only in the project status compared.
	// DISTINCT keeps a project counted once even when the user invested in it several times.
	private static String takeRepayment(){
		StringBuilder sql=new StringBuilder();
		sql.append(" SELECT COUNT(DISTINCT p.projectId) AS total FROM ");
		sql.append(PROJECT_USER_RELATION_TABLE_NAME);
		sql.append(" pur LEFT JOIN ");
		sql.append(PROJECT_TABLE_NAME);
		sql.append(" p ON pur.projectId = p.projectId ");
		sql.append(" WHERE pur.userId = ? AND p.projectStatus = ");
		// 还款中状态
		sql.append(3);
		return sql.toString();
	}
	
	// Returns a boxed Long, which execute unboxes into a long. The null-to-"0" fallback guarantees
	// a parseable string.
	private Long buildTotal(EntityDao<ProjectUserRelation> entityDAO,String userId){
		Map<String,String> dataMap=this.initMap(2,1f);
		dataMap.put("userId", userId);
		
		List<Map<String,String>> rstTotal=entityDAO.executeQueryBySql(
				new String[]{PROJECT_USER_RELATION_TABLE_NAME},
				TOTAL_SQL, 
				new String[]{userId}, 
				dataMap);
		if(null==rstTotal)
			throw new RollBackException("操作失败");
		
		String total=rstTotal.get(0).get("total")==null?"0":rstTotal.get(0).get("total");
		
		return Long.valueOf(total);
	}
	
	private static String takeTotalSQL(){
		StringBuilder sql=new StringBuilder();
		// DISTINCT projectId gives the number of different projects, not the number of investment
		// rows.
		sql.append(" SELECT COUNT(DISTINCT projectId) AS total FROM ");
		sql.append(PROJECT_USER_RELATION_TABLE_NAME);
		sql.append(" WHERE USERID = ? ");
		return sql.toString();
	}
	
	// Each build* method puts one entry ("userId"), so capacity 2 with load factor 1 never
	// resizes.
	private Map<String,String> initMap(int initialCapacity,float loadFactor){
		return new HashMap<String, String>(initialCapacity,loadFactor);
	}
	
	// DecimalFormat is not thread-safe, so a new instance is made per call instead of sharing one.
	private String formatNum(double d){
		DecimalFormat df=new DecimalFormat("0.00");
		// RoundingMode.DOWN truncates toward zero instead of rounding. For example, 7.999 formats
		// as "7.99" and 0.5 formats as "0.50".
		df.setRoundingMode(RoundingMode.DOWN);
		return df.format(d);
	}
}
