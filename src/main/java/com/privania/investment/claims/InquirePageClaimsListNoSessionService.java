/*
 * Serves a public, paged and sortable list of all claims: no login is required, the request is
 * signed and the response is plain. It reads pageNo and pageCount and turns the optional apr,
 * progress and account options into range conditions. It also turns orderby into an order list
 * that always ends with createTime descending, then runs one paged query. Each row on the page
 * gets its project's name and rate and the server's current day, and the context receives the rows
 * plus the total count and page count. An empty page ends with noData instead.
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
import com.framework.entity.pojo.PageModel;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询债券转让列表-分页
 * 
 */
@ServiceConfig(act = "inquirePageClaimsListNoSession", importantParameters = {
		"pageCount", "pageNo", "encryptType" },minorParameters={"apr","progress","account","orderby"}, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON_PAGE, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.NOT_REQUIRE, returnParameters = {
				"claimsId", "projectId", "projectName", "userId",
				"annualizedReturnRate", "claimsEndDate", "allowance",
				"claimsAmount", "claimsProgress", "createTime",
				"rawAnnualizedReturnRate", "projectUserRelationId",
				"currentServerTime" },
		description = "分页查询债权转让列表", validateParameters = {
				@Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"),
				@Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
				@Field(fieldName = "apr", fieldType = FieldTypeEnum.TYINT, description = "年化利率条件;1:10%以下  2:10%-15% 3:15%-20%"),
				@Field(fieldName = "progress", fieldType = FieldTypeEnum.TYINT, description = "债权进度条件;1:50%以下  2:50%-80% 3:80%以上"),
				@Field(fieldName = "account", fieldType = FieldTypeEnum.TYINT, description = "债权金额条件;1:10W以下  2:10W-20W 3:20W-50W 4:50W以上"),
				@Field(fieldName = "orderby", fieldType = FieldTypeEnum.CHAR32, description = "排序条件;1:apr_([up|down])年化利率(升降)2:account_([up|down])债权金额3:progress_([up|down])债权进度") })
public class InquirePageClaimsListNoSessionService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(InquirePageClaimsListNoSessionService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}

		// Both values are parsed with Integer.parseInt below, so a missing or non-numeric value
		// throws NumberFormatException before any query runs. The page number is passed before the
		// page size.
		String pageCount = parameters.get("pageCount");
		String pageNo = parameters.get("pageNo");

		EntityDao<Claims> entityDAO = applicationContext
				.getEntityDAO("claims");
		// The conditions and the order list are built independently from the same parameters.
		// Neither one depends on the user, since this service has no session.
		List<Condition> conditionList = buildCondition(parameters);
		List<Order> orderList = buildOrder(parameters);
		PageModel entityPageModel = entityDAO.inquirePageByCondition(
				conditionList, Integer.parseInt(pageNo),
				Integer.parseInt(pageCount), orderList);
		List<Claims> entityList = entityPageModel.getDataList();
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		// An empty page returns through noData, so the project lookups and the count and
		// total-page setters are skipped.
		if (entityList.isEmpty()) {
			applicationContext.noData();
			return;
		}

		EntityDao<Project> projectDAO = applicationContext
				.getEntityDAO("project");

		List<Map<String, String>> rstList = new ArrayList<Map<String, String>>();
		// A single PrimaryKey is reused for every lookup. Each pass writes the current claim's
		// projectId under the same "projectId" key before querying.
		PrimaryKey pk = new PrimaryKey();
		for (Claims claims : entityList) {
			Map<String, String> claimsMap = claims.toMap();
			pk.putKeyField("projectId",
					String.valueOf(claims.getProjectId()));
			// As in the other services, each row triggers one project query, and the result is
			// used unchecked, so every claim needs a matching project.
			Project prj = projectDAO.inqurieByKey(pk);
			claimsMap.put("rawAnnualizedReturnRate", String.valueOf(prj
					.getAnnualizedReturnRate()));
			claimsMap.put("projectName", prj.getProjectName());
			claimsMap.put("currentServerTime", DateTimeUtils.currentDay());
			rstList.add(claimsMap);
		}

		Map rstMap = new HashMap(2, 1);
		rstMap.put("claimsList", rstList);
		applicationContext.setListMapData(rstMap);
		// The count and total pages come from the same page model as the rows, so the client can
		// page through results consistently with this query.
		applicationContext.setCount(entityPageModel.getTotalCount());
		applicationContext.setTotalPage(entityPageModel.getTotalPage());
		applicationContext.success();
	}

	/**
	 * 构建排序条件，最后总是按创建时间降序
	 * 
	 * @param parameters
	 */
	private List<Order> buildOrder(Map<String, String> parameters) {
		// Example: "account_down" yields [claimsAmount DESC, createTime DESC]. An unrecognised
		// value such as "rate_up" matches no case, leaving only [createTime DESC].
		List<Order> orderList = new ArrayList<Order>();
		String orderby = parameters.get("orderby");
		// Switching on a null String throws NullPointerException, so the absent case must be
		// handled before the switch.
		if (isNull(orderby)) {
			Order order = new Order("createTime",
					OrderEnum.DESC);
			orderList.add(order);
			return orderList;
		}

		Order order = null;
		switch (orderby) {
		case "apr_up": {// 升序
			order = new Order("annualizedReturnRate",
					OrderEnum.ASC);
			orderList.add(order);

		}
			break;
		case "apr_down": {// 降序
			order = new Order("annualizedReturnRate",
					OrderEnum.DESC);
			orderList.add(order);

		}
			break;
		case "account_up": {// 升序
			order = new Order("claimsAmount",
					OrderEnum.ASC);
			orderList.add(order);

		}
			break;
		case "account_down": {// 降序
			order = new Order("claimsAmount",
					OrderEnum.DESC);
			orderList.add(order);

		}
			break;
		case "progress_up": {// 升序
			order = new Order("claimsProgress",
					OrderEnum.ASC);
			orderList.add(order);

		}
			break;
		case "progress_down": {// 降序
			order = new Order("claimsProgress",
					OrderEnum.DESC);
			orderList.add(order);

		}
			break;

		default:
			break;
		}

		// This is reached after every case, including default, so createTime descending always
		// follows any chosen key.
		order = new Order("createTime",
				OrderEnum.DESC);
		orderList.add(order);
		return orderList;
	}

	// Each helper appends its conditions for one option, or nothing when the option is absent or
	// unknown. With no options at all, the list is empty and the page is drawn from all claims.
	private List<Condition> buildCondition(Map<String, String> parameters) {

		String apr = parameters.get("apr");
		String progress = parameters.get("progress");
		String account = parameters.get("account");

		List<Condition> conditionList = new ArrayList<Condition>(5);
		buildAprCondition(conditionList, apr);
		buildProgressCondition(conditionList, progress);
		buildAccountCondition(conditionList, account);

		return conditionList;
	}

	private void buildAccountCondition(List<Condition> conditionList,
			String account) {
		// A value outside "1"–"4" falls through to default and adds no condition, so it lists
		// claims of every amount.
		if (isNull(account)) {
			return;
		}
		// 债券金额条件;1:10W以下 2:10W-20W 3:20W-50W 4:50W以上
		String claimsAmount = "claimsAmount";

		Condition condition = null;
		// Bounds are inclusive on both sides, so an amount of exactly 200000 matches both option 2
		// and option 3. The amount is compared against the literal values "100000", "200000" and
		// "500000".
		switch (account) {
		case "1": {

			condition = new Condition(claimsAmount,
					ConditionTypeEnum.LESS_EQUAL, "100000");
			conditionList.add(condition);

		}
			break;
		case "2": {
			condition = new Condition(claimsAmount,
					ConditionTypeEnum.GRATE_EQUAL, "100000");
			conditionList.add(condition);

			condition = new Condition(claimsAmount,
					ConditionTypeEnum.LESS_EQUAL, "200000");
			conditionList.add(condition);

		}
			break;
		case "3": {
			condition = new Condition(claimsAmount,
					ConditionTypeEnum.GRATE_EQUAL, "200000");
			conditionList.add(condition);

			condition = new Condition(claimsAmount,
					ConditionTypeEnum.LESS_EQUAL, "500000");
			conditionList.add(condition);

		}
			break;
		case "4": {
			condition = new Condition(claimsAmount,
					ConditionTypeEnum.GRATE_EQUAL, "500000");
			conditionList.add(condition);

		}
			break;
		default:
			break;
		}

	}

	// Progress is compared as a fraction, not a percentage. Example: option "2" adds
	// claimsProgress >= "0.50" and claimsProgress <= "0.80". Both bounds are inclusive, so a
	// progress of exactly 0.50 matches option "1" as well.
	private void buildProgressCondition(List<Condition> conditionList,
			String progress) {
		// An absent option, or any value other than "1", "2" or "3", leaves progress unfiltered.
		if (isNull(progress)) {
			return;
		}
		// 债权进度条件;1:50%以下 2:50%-80% 3:80%以上
		String claimsProgress = "claimsProgress";

		Condition condition = null;
		switch (progress) {
		case "1": {

			condition = new Condition(claimsProgress,
					ConditionTypeEnum.LESS_EQUAL, "0.50");
			conditionList.add(condition);

		}
			break;
		case "2": {
			condition = new Condition(claimsProgress,
					ConditionTypeEnum.GRATE_EQUAL, "0.50");
			conditionList.add(condition);

			condition = new Condition(claimsProgress,
					ConditionTypeEnum.LESS_EQUAL, "0.80");
			conditionList.add(condition);

		}
			break;
		case "3": {
			condition = new Condition(claimsProgress,
					ConditionTypeEnum.GRATE_EQUAL, "0.80");
			conditionList.add(condition);

		}
			break;
		default:
			break;
		}

	}

	// Rates are compared as fractions, so the 10% option boundary is written "0.10". Example:
	// option "3" adds annualizedReturnRate >= "0.15" and <= "0.20", and no option selects rates
	// above 0.20.
	private void buildAprCondition(List<Condition> conditionList, String apr) {
		if (isNull(apr)) {
			return;
		}
		String rateField = "annualizedReturnRate";

		Condition condition = null;
		switch (apr) {
		case "1": {

			condition = new Condition(rateField, ConditionTypeEnum.LESS_EQUAL,
					"0.10");
			conditionList.add(condition);

		}
			break;
		case "2": {
			condition = new Condition(rateField,
					ConditionTypeEnum.GRATE_EQUAL, "0.10");
			conditionList.add(condition);

			condition = new Condition(rateField, ConditionTypeEnum.LESS_EQUAL,
					"0.15");
			conditionList.add(condition);

		}
			break;
		case "3": {
			condition = new Condition(rateField,
					ConditionTypeEnum.GRATE_EQUAL, "0.15");
			conditionList.add(condition);

			condition = new Condition(rateField, ConditionTypeEnum.LESS_EQUAL,
					"0.20");
			conditionList.add(condition);

		}
			break;
		default:
			break;
		}

	}

	public boolean isNotNull(Object obj) {
		return null != obj;
	}

	// Only null counts as absent. Any other value goes to the switch, and if no case matches, no
	// condition is added.
	public boolean isNull(Object obj) {
		return null == obj;
	}
}
