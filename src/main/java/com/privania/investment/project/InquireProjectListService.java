/*
 * Serves the inquireProjectList request by turning optional filter codes and an orderby key from
 * the request into query conditions and sort orders, then loading the matching projects. Each
 * project row is converted to a string map and given three extra or rewritten fields: a month
 * count between its two lend dates, its image path prefixed with the upload URL, and the number of
 * distinct related users. The enriched rows are sent back as a JSON array together with the
 * current server day. The only shared state is the static ApplicationContext, which supplies
 * parameters, DAOs and the upload URL and receives the result map.
 */
package com.privania.investment.project;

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
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.ConverterUtils;
import com.framework.utils.DateTimeUtils;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The request arrives signed and as a flat string map, which is why execute reads
 * getSimpleMapParameters; returnParameters names exactly the two keys that execute puts into the
 * result map.
 */
@ServiceConfig(act = "inquireProjectList", importantParameters = "encryptType", minorParameters = {"apr", "lendDeadline", "progress", "account", "status", "orderby"}, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.NOT_REQUIRE, returnParameters = {"projectList", "currentServerTime"}, description = "查询项目列表", validateParameters = {
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
		@Field(fieldName = "apr", fieldType = FieldTypeEnum.TYINT, description = "年化利率条件;1:10%以下  2:10%-15% 3:15%-20%"),
		@Field(fieldName = "lendDeadline", fieldType = FieldTypeEnum.TYINT, description = "还款日期条件;1:60天以下  2:60-180天 3:180天-360天 4:360天以上"),
		@Field(fieldName = "progress", fieldType = FieldTypeEnum.TYINT, description = "融资进度条件;1:50%以下  2:50%-80% 3:80%以上"),
		@Field(fieldName = "account", fieldType = FieldTypeEnum.TYINT, description = "融资金额条件;1:200W以下  2:200W-500W 3:500W-1000W 4:1000W以上"),
		@Field(fieldName = "status", fieldType = FieldTypeEnum.TYINT, description = "融资状态条件;1:即将上线  2:未满在投 3:企业还款中 4:企业已还款"),
		@Field(fieldName = "orderby", fieldType = FieldTypeEnum.CHAR32, description = "排序条件;1:apr_([up|down])年化利率(升降)2:account_([up|down])融资金额3:progress_([up|down])融资进度4:lendDeadline([up|down])还款日期5:lendCycle_([up|down])还款周期") })
public class InquireProjectListService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(
			InquireProjectListService.class);

	@Override
	public void execute() {
		// One static context is used throughout: it yields the request parameters, both DAOs and
		// the upload URL, and it receives the result map and the success call.
		ApplicationContext applicationContext = ApplicationContext.CTX;

		// 获取请求参数
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();

		if (logger.isDebugEnabled()) {
			logger.debug("parameters={}", parameters);
		}

		// 获取project实例的DAO
		EntityDao<Project> entityDAO = applicationContext
				.getEntityDAO("project");

		// 获取项目列表
		List<Condition> conditionList = buildCondition(parameters);
		// The order list always ends with createTime descending, whatever orderby holds.
		List<Order> orderList = buildOrder(parameters);
		List<Project> entityList = entityDAO.inquireByCondition(
				conditionList, orderList);
		// Only a null result counts as failure; an empty list passes and yields an empty
		// projectList.
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}

		// Fetched once before the loop and reused for every project, so each project costs one
		// extra count query.
		EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext
				.getEntityDAO("projectUserRelation");

		// List<Project> 转换为List<Map<String[String]>>
		List<Map<String, String>> prjListMapList = ConverterUtils
				.toMapList(entityList);
		// Each map is changed in place: lendDeadlineByMonthNum and personNum are added and
		// projectURL is overwritten before the list is serialized.
		for (Map<String, String> prjListMap : prjListMapList) {
			String lendMoneyDate = prjListMap.get("lendMoneyDate");
			// lendMoneyDate is passed as day1 and lendStartDate as day2, so the month count runs
			// from the start date to the money date.
			String lendStartDate = prjListMap.get("lendStartDate");

			// 下款日期和借款时间的差额
			prjListMap.put("lendDeadlineByMonthNum",
					String.valueOf(takeDiffMonthNum(lendMoneyDate, lendStartDate)));
			
			//图片地址加上上传路径前缀
			String projectURL = prjListMap.get("projectURL");
			// String concatenation turns a null projectURL into the upload URL followed by the
			// text null.
			prjListMap.put("projectURL", applicationContext.getUploadURL()
					+ projectURL);

			// 统计该项目相关的用户数，去除重复数据
			prjListMap.put("personNum",
					buildPersonNum(prjUserRelatDAO,
							String.valueOf(prjListMap.get("projectId"))));
		}

		// 封装返回参数
		Map rstMap = new HashMap(2, 1.0f);
		rstMap.put("projectList", JsonUtils.mapListToJsonArray(prjListMapList));
		rstMap.put("currentServerTime", DateTimeUtils.currentDay());
		applicationContext.setMapData(rstMap);

		// 返回成功
		applicationContext.success();

	}

	// Counts distinct users linked to one project with a parameterized query, so relation rows for
	// users 7, 7 and 9 give "2"; a null total is returned as "0".
	private String buildPersonNum(EntityDao<ProjectUserRelation> prjUserRelatDAO,
			String projectId) {

		String PERSON_NUM_SQL = "SELECT COUNT(DISTINCT userId) total FROM projectUserRelation WHERE projectId = ?";

		Map<String, String> pMap = new HashMap(2, 1.0f);
		pMap.put("projectUserRelationId", null);

		List<Map<String, String>> prjUserRelatList = prjUserRelatDAO
				.executeQueryBySql(new String[]{"projectUserRelation"},
						PERSON_NUM_SQL, new String[]{projectId}, pMap);
		// A null query result aborts the request with the same rollback used for the project
		// query.
		if (null == prjUserRelatList) {
			throw new RollBackException("操作失败");
		}

		// COUNT without GROUP BY yields a single row, so only the first row is read.
		return null == prjUserRelatList.get(0).get("total") ? "0"
				: prjUserRelatList.get(0).get("total");

	}

	// Filters are added in the fixed order apr, lendDeadline, progress, account, status, each
	// helper appending zero, one or two conditions; the list can reach nine entries, so the
	// initial capacity of five is only a starting size.
	private List<Condition> buildCondition(Map<String, String> parameters) {

		String apr = parameters.get("apr");
		String lendDeadline = parameters.get("lendDeadline");
		String progress = parameters.get("progress");
		String account = parameters.get("account");
		String status = parameters.get("status");

		// 声明
		List<Condition> conditionList = new ArrayList(5);

		buildAprCondition(conditionList, apr);

		buildLendDeadLineCondition(conditionList, lendDeadline);

		buildProgressCondition(conditionList, progress);

		buildAccountCondition(conditionList, account);

		buildStatusCondition(conditionList, status);

		return conditionList;
	}

	// Codes 1 to 4 become an equality test on projectStatus with that same code; any other value
	// adds nothing.
	private void buildStatusCondition(List<Condition> conditionList,
			String status) {
		
		// Only null is skipped; an empty string reaches the switch and falls to default.
		if (isNull(status)) {
			return;
		}

		final String projectStatus = "projectStatus";
		Condition condition;
		// A String switch compares with equals, so values such as "01" or " 1" match no case.
		switch (status) {
			case "1" :
				condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL,
						"1");
				conditionList.add(condition);
				break;

			case "2" :
				condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL,
						"2");
				conditionList.add(condition);
				break;
				
			case "3":
				condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL,
						"3");
				conditionList.add(condition);
				break;
				
			case "4":
				condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL,
						"4");
				conditionList.add(condition);
				break;
				
			default :
				break;

		}

		return;

	}

	// Amounts are compared against 2000000, 5000000 and 10000000 with inclusive bounds on both
	// sides. A value outside 1 to 4 adds no filter.
	private void buildAccountCondition(List<Condition> conditionList,
			String account) {
		if (isNull(account)) {
			return;
		}

		// Option 1 adds only an upper bound and option 4 only a lower bound; options 2 and 3 each
		// add a lower and an upper bound condition.
		final String loadMoneyAmount = "loadMoneyAmount";
		Condition condition;
		switch (account) {
			case "1" :
				condition = new Condition(loadMoneyAmount, ConditionTypeEnum.LESS_EQUAL,
						"2000000");
				conditionList.add(condition);
				break;

			case "2" :
				condition = new Condition(loadMoneyAmount, ConditionTypeEnum.GRATE_EQUAL,
						"2000000");
				conditionList.add(condition);
				
				condition = new Condition(loadMoneyAmount, ConditionTypeEnum.LESS_EQUAL,
						"5000000");
				conditionList.add(condition);
				
				break;
				
			case "3":
				condition = new Condition(loadMoneyAmount, ConditionTypeEnum.GRATE_EQUAL,
						"5000000");
				conditionList.add(condition);
				
				condition = new Condition(loadMoneyAmount, ConditionTypeEnum.LESS_EQUAL,
						"10000000");
				conditionList.add(condition);
				
				break;
				
			case "4":
				condition = new Condition(loadMoneyAmount, ConditionTypeEnum.GRATE_EQUAL,
						"10000000");
				conditionList.add(condition);
				
				break;
				
			default :
				break;

		}

		return;

	}

	// Both bounds are inclusive, so progress of exactly 0.50 or 0.80 matches two options.
	private void buildProgressCondition(List<Condition> conditionList,
			String progress) {
		if (isNull(progress)) {
			return;
		}

		// Progress is compared as a fraction, so 0.50 stands for 50 percent.
		final String loadMoneyProgress = "loadMoneyProgress";
		Condition condition;
		switch (progress) {
			case "1" :
				condition = new Condition(loadMoneyProgress, ConditionTypeEnum.LESS_EQUAL,
						"0.50");
				conditionList.add(condition);

				break;

			case "2" :
				condition = new Condition(loadMoneyProgress, ConditionTypeEnum.GRATE_EQUAL,
						"0.50");
				conditionList.add(condition);
				
				condition = new Condition(loadMoneyProgress, ConditionTypeEnum.LESS_EQUAL,
						"0.80");
				conditionList.add(condition);
				
				break;
				
			case "3":
				condition = new Condition(loadMoneyProgress, ConditionTypeEnum.GRATE_EQUAL,
						"0.80");
				conditionList.add(condition);
				
				break;
				
			default :
				break;

		}

		return;

	}

	// Codes 1 to 4 map to inclusive day ranges up to 60, 60 to 180, 180 to 360 and from 360; other
	// values add no filter.
	private void buildLendDeadLineCondition(List<Condition> conditionList,
			String lendDeadline) {
		if (isNull(lendDeadline)) {
			return;
		}

		// The condition field is the SQL expression for the days from lendStartDate to
		// lendMoneyDate; a start of 2024-01-01 and a money date of 2024-03-01 give 60, which
		// satisfies both option 1 and option 2.
		final String diffDate = "DATEDIFF(lendMoneyDate,lendStartDate)";
		Condition condition;
		switch (lendDeadline) {
			case "1" :
				condition = new Condition(diffDate,
						ConditionTypeEnum.LESS_EQUAL, "60");
				conditionList.add(condition);
				break;

			case "2" :
				condition = new Condition(diffDate,
						ConditionTypeEnum.GRATE_EQUAL, "60");
				conditionList.add(condition);

				condition = new Condition(diffDate,
						ConditionTypeEnum.LESS_EQUAL, "180");
				conditionList.add(condition);

				break;

			case "3" :
				condition = new Condition(diffDate,
						ConditionTypeEnum.GRATE_EQUAL, "180");
				conditionList.add(condition);

				condition = new Condition(diffDate,
						ConditionTypeEnum.LESS_EQUAL, "360");
				conditionList.add(condition);

				break;

			case "4" :
				condition = new Condition(diffDate,
						ConditionTypeEnum.GRATE_EQUAL, "360");
				conditionList.add(condition);

				break;

			default :
				break;

		}

		return;

	}

	// Both bounds are inclusive, so a rate of exactly 0.10 or 0.15 matches two options. Only values 1
	// to 3 are handled, and any other value adds no filter.
	private void buildAprCondition(List<Condition> conditionList, String apr) {
		if (isNull(apr)) {
			return;
		}

		// Rates are compared as fractions, so 0.10 is the 10 percent named in the request
		// description.
		final String rateField = "annualizedReturnRate";
		Condition condition;
		switch (apr) {
			case "1" :
				condition = new Condition(rateField,
						ConditionTypeEnum.LESS_EQUAL, "0.10");
				conditionList.add(condition);
				break;

			case "2" :
				condition = new Condition(rateField,
						ConditionTypeEnum.GRATE_EQUAL, "0.10");
				conditionList.add(condition);

				condition = new Condition(rateField,
						ConditionTypeEnum.LESS_EQUAL, "0.15");
				conditionList.add(condition);

				break;

			case "3" :
				condition = new Condition(rateField,
						ConditionTypeEnum.GRATE_EQUAL, "0.15");
				conditionList.add(condition);

				condition = new Condition(rateField,
						ConditionTypeEnum.LESS_EQUAL, "0.20");
				conditionList.add(condition);

				break;

			default :
				break;

		}

		return;

	}

	// A null orderby yields only createTime descending; a recognised key yields that order
	// followed by createTime descending; an unrecognised key leaves createTime descending as the
	// only entry.
	private List<Order> buildOrder(Map<String, String> parameters) {
		List<Order> orderList = new ArrayList();

		String orderby = parameters.get("orderby");

		// 无排序条件设置，默认按照创建时间排序
		if (isNull(orderby)) {
			Order order = new Order("createTime", OrderEnum.DESC);
			orderList.add(order);

			return orderList;
		}

		Order order;
		switch (orderby) {
			case "apr_up" :
				order = new Order("annualizedReturnRate", OrderEnum.ASC);
				orderList.add(order);

				break;

			case "apr_down" :
				order = new Order("annualizedReturnRate", OrderEnum.DESC);
				orderList.add(order);

				break;

			case "account_up" :
				order = new Order("loadMoneyAmount", OrderEnum.ASC);
				orderList.add(order);

				break;

			case "account_down" :
				order = new Order("loadMoneyAmount", OrderEnum.DESC);
				orderList.add(order);

				break;

			case "progress_up" :
				order = new Order("loadMoneyProgress", OrderEnum.ASC);
				orderList.add(order);

				break;

			case "progress_down" :
				order = new Order("loadMoneyProgress", OrderEnum.DESC);
				orderList.add(order);

				break;
			
			// lendDeadline keys sort by the lendMoneyDate column itself, while lendCycle keys
			// below sort by the day span between the two lend dates.
			case "lendDeadline_up":
				order = new Order("lendMoneyDate", OrderEnum.ASC);
				orderList.add(order);

				break;
				
			case "lendDeadline_down":
				order = new Order("lendMoneyDate", OrderEnum.DESC);
				orderList.add(order);

				break;
				
			case "lendCycle_up":
				order = new Order("DATEDIFF(lendMoneyDate,lendStartDate)", OrderEnum.ASC);
				orderList.add(order);

				break;
				
			case "lendCycle_down":
				order = new Order("DATEDIFF(lendMoneyDate,lendStartDate)", OrderEnum.DESC);
				orderList.add(order);

				break;
				
			default :
				break;

		}

		// 加上创建时间
		order = new Order("createTime", OrderEnum.DESC);
		// Added after the switch, so for a recognised key it is always the second entry.
		orderList.add(order);

		return orderList;
	}

	public boolean isNotNull(Object obj) {
		return null != obj;
	}

	// Tests only for null; an empty string counts as a supplied value.
	public boolean isNull(Object obj) {
		return null == obj;
	}

	// Returns whole calendar months from day2 to day1, so 2024-01-15 to 2025-01-15 gives 12 and
	// to 2024-02-14 gives 0. The result is negative when day1 is before day2. A string that does
	// not parse as yyyy-MM-dd aborts the request with a RollBackException.
	private long takeDiffMonthNum(String day1, String day2) {
		// Created per call; SimpleDateFormat keeps mutable parse state and is not thread-safe, so
		// one shared instance would not be reliable across concurrent requests.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// These parses only check the inputs and their results are discarded; the month count
			// below comes from LocalDate on the first ten characters.
			df.parse(day1);
			df.parse(day2);
		} catch (ParseException e) {
			throw new RollBackException("操作失败");
		}

		// ChronoUnit.MONTHS.between takes the start first, so day2 is the start and day1 the end.
		return ChronoUnit.MONTHS.between(LocalDate.parse(day2.substring(0, 10)), LocalDate.parse(day1.substring(0, 10)));
	}
}
