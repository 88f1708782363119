/*
 * Records a user's subscription to part of a transferred claim and brings the linked records into
 * line within one request. execute reads the request map and checks the claim and the amount. It
 * then inserts the subscription, raises the subscribed total on both the claim and the direct
 * investment it transfers, and loads the project. Finally it writes the subscriber's per-period
 * expected interest and scales down the transferor's remaining expected interest. Every failure
 * throws RollBackException, so each step runs only after the earlier ones succeeded, and records
 * are fetched by calling update with only a key and using the returned entity.
 */
package com.privania.investment.claims.userrelation;

import com.privania.entity.Claims;
import com.privania.entity.ClaimsUserRelation;
import com.privania.entity.ExpectedInterest;
import com.privania.entity.Project;
import com.privania.entity.ProjectUserRelation;
import com.privania.entity.UserAccount;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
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
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The request is AES-decrypted into a flat string map and needs a logged-in web user;
 * validateParameters lists a type for each field, including ones execute fills in itself, such as
 * subscribeUserId and createTime.
 */
@ServiceConfig(act = "insertClaimsUserRelation", importantParameters = { "session", "encryptType", "projectId", "claimsId", "projectUserRelationId",
                "claimsAmount" }, minorParameters = { "agreementURL" }, requestEncrypt = CryptEnum.AES,
                parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
                responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB,
                requireLogin = LoginEnum.REQUIRE, description = "新增用户认购债权", validateParameters = {
    @Field(fieldName = "claimsUserRelationId", fieldType = FieldTypeEnum.BIG_INT, description = "认购id"),
    @Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "项目id"),
    @Field(fieldName = "claimsUserId", fieldType = FieldTypeEnum.BIG_INT, description = "转让人id"),
    @Field(fieldName = "subscribeUserId", fieldType = FieldTypeEnum.BIG_INT, description = "认购人id"),
    @Field(fieldName = "claimsId", fieldType = FieldTypeEnum.BIG_INT, description = "债权转让id"),
    @Field(fieldName = "subscribeStatus", fieldType = FieldTypeEnum.TYINT, description = "认购状态0-认购失败 1-认购成功"),
    @Field(fieldName = "projectUserRelationId", fieldType = FieldTypeEnum.BIG_INT, description = "关联直投id"),
    @Field(fieldName = "agreementURL", fieldType = FieldTypeEnum.CHAR64, description = "合同url"),
    @Field(fieldName = "claimsAmount", fieldType = FieldTypeEnum.BIG_INT, description = "认购金额"),
    @Field(fieldName = "feeAmount", fieldType = FieldTypeEnum.DOUBLE, description = "手续费"),
    @Field(fieldName = "createTime", fieldType = FieldTypeEnum.DATETIME, description = "创建时间"),
    @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
    @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")})
public class InsertClaimsUserRelationService implements Service {

	private Logger								logger	= LogFactory.getInstance().getLogger(InsertClaimsUserRelationService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		// This same map is later extended and passed to the subscription insert, so values put
		// into it below become columns of the new row.
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}

		// 查询被认购数据信息
		EntityDao<Claims> claimsDAO = applicationContext.getEntityDAO("claims");

		Map<String, String> pMap = initMap();
		pMap.put("claimsId", parameters.get("claimsId"));
		// The claim is read by passing only its key to update; a null result aborts before
		// anything is written.
		Claims claims = claimsDAO.update(pMap);
		if (null == claims) {
			throw new RollBackException("操作失败", 6002);
		}

		long userId = applicationContext.getUserId();

		long claimsUserId = claims.getUserId();
		if (claimsUserId == userId) {
			throw new RollBackException("不能认购自己的债权", 6000);
		}

		// 剩余可认购债权金额 = 债权总额 - 已认购金额
		long cClaimsAmount = claims.getClaimsAmount();
		long claimsMoney = claims.getCurrentClaimAmount();
		long restMoney = cClaimsAmount - claimsMoney;
		// Long.valueOf throws NumberFormatException on a missing or non-numeric amount.
		long pClaimsAmount = Long.valueOf(parameters.get("claimsAmount"));
		// The amount must be positive and fit the remainder: with a total of 10000 and 4000
		// already subscribed, 6000 passes while 0 or 6001 throws.
		boolean isValidate = pClaimsAmount > 0 && restMoney >= pClaimsAmount;
		if (!isValidate) {
			throw new RollBackException("操作失败", 6000);
		}

		// 插入认购信息
		parameters.put("subscribeUserId", String.valueOf(userId));
		// Server-side values overwrite anything the client sent under the same keys; claimsId is
		// rewritten from the stored claim, and subscribeStatus 1 means a successful subscription
		// per the field description.
		parameters.put("subscribeStatus", "1");
		parameters.put("claimsUserId", String.valueOf(claims.getUserId()));
		parameters.put("claimsId", String.valueOf(claims.getClaimsId()));
		parameters.put("createTime", DateTimeUtils.currentDay());
		// 认购id不取自请求
		parameters.remove("claimsUserRelationId");

		EntityDao<ClaimsUserRelation> entityDAO = applicationContext.getEntityDAO("claimsUserRelation");
		// The insert receives the whole request map, so other request keys such as projectId and
		// agreementURL reach the DAO as well.
		ClaimsUserRelation entity = entityDAO.insert(parameters);
		if (null == entity) {
			throw new RollBackException("操作失败");
		}

		// 更新claims
		long totalMoney = pClaimsAmount + claimsMoney;
		// Progress is the subscribed share cut to two decimals: 4000 already plus 3000 now of a
		// 10000 total gives 0.7, stored as "0.70".
		String curProgress = format((double) totalMoney / claims.getClaimsAmount());
		pMap = initMap();
		pMap.put("claimsId", parameters.get("claimsId"));
		pMap.put("claimsProgress", curProgress);
		pMap.put("currentClaimAmount", String.valueOf(totalMoney));
		// curClaims, the updated claim, supplies the rate and project id for the interest rows
		// written later.
		Claims curClaims = claimsDAO.update(pMap);
		if (null == curClaims) {
			throw new RollBackException("操作失败", 6002);
		}

		// 查询用户的直接投资
		EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext.getEntityDAO("projectUserRelation");
		pMap = initMap();
		pMap.put("projectUserRelationId", parameters.get("projectUserRelationId"));
		// The direct investment is read by key-only update as well; a missing record, or one other
		// than the investment this claim transfers, aborts.
		ProjectUserRelation prjUserRelat = prjUserRelatDAO.update(pMap);
		// 只能认购该债权所转让的直接投资
		if (null == prjUserRelat || prjUserRelat.getProjectUserRelationId() != claims.getProjectUserRelationId()) {
			throw new RollBackException("操作失败", 6002);
		}

		long prjCurrentClaimsAmount = prjUserRelat.getCurrentClaimAmount();
		// The direct investment's transferred total grows by the same amount as the claim's, so
		// investmentAmount minus currentClaimAmount afterwards is what the transferor still holds.
		long prjTotalClaimsAmount = prjCurrentClaimsAmount + pClaimsAmount;

		pMap = initMap();
		pMap.put("projectUserRelationId", parameters.get("projectUserRelationId"));
		pMap.put("currentClaimAmount", String.valueOf(prjTotalClaimsAmount));
		// prjUserRelat is replaced by the updated record because resizeInterest computes the
		// transferor's remaining amount from the new currentClaimAmount.
		prjUserRelat = prjUserRelatDAO.update(pMap);
		if (null == prjUserRelat) {
			throw new RollBackException("操作失败", 6002);
		}

		// 获取项目信息
		long projectId = prjUserRelat.getProjectId();
		PrimaryKey pk = new PrimaryKey();
		pk.putKeyField("projectId", String.valueOf(projectId));
		EntityDao<Project> projectDAO = applicationContext.getEntityDAO("project");
		// The project is needed only for its lend money date, which ends the interest schedule.
		Project project = projectDAO.inqurieByKey(pk);
		if (null == project) {
			throw new RollBackException("操作失败", 6002);
		}

		// 新增认购预期收益表 传入认购实体、债权实体、项目实体、用户id、认购金额
		insertExpectedInterest(applicationContext, entity, project, curClaims, String.valueOf(userId), pClaimsAmount);

		// 重置直投预期收益
		resizeInterest(applicationContext, prjUserRelat, claimsUserId, pClaimsAmount);

		// Reached only when every step above succeeded; the response carries no data.
		applicationContext.success();
	}

	// 新增预期收益
	private void insertExpectedInterest(ApplicationContext applicationContext, ClaimsUserRelation claimsUserRelat, Project project, Claims claims,
	                String userId, long amount) {
		EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext.getEntityDAO("expectedInterest");
		double annualizedReturnRate = claims.getAnnualizedReturnRate();// 年化率
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date endTime = project.getLendMoneyDate();// 到期时间
		Date currentDate = new Date();// 当前时间
		// date starts at today's midnight, so every period boundary after the first falls on the
		// start of a day.
		Calendar date = getCalendar();
		date.add(Calendar.MONTH, 1);// 月
		Date nextTime = date.getTime();// 获取一个月后的日期
		// Only calendar months count: with the end date in month 2 of next year and today in month
		// 10, diffMonth is 4, so at most five periods are written.
		int diffMonth = takeDiffMonthNum(endTime, currentDate);// 获取到期日期与当前日期的月份差，收益期数至多为其加一

		long diffDayNum = 0;// 两个时间之间的天数差
		double interest = 0;// 计算出来的收益
		SimpleDateFormat sdfShort = new SimpleDateFormat("yyyyMMdd");
		// The loop also stops once currentDate reaches endTime, which happens right after a period
		// was capped at the end date.
		for (int i = 0; i <= diffMonth && currentDate.before(endTime); i++) {
			if (!nextTime.before(endTime)) {// 当下一个一个月后的时间不早于到期时间，最后一期计息到到期时间
				nextTime = endTime;
			}
			// Day counts come from yyyy-MM-dd strings, so the time of day is dropped; the first
			// period runs from today to the same day next month.
			diffDayNum = takeDiffDayNum(sdf.format(nextTime), sdf.format(currentDate));// 获取当前时间与下一个一个月后日期的时间差
			currentDate = nextTime;
			// Simple daily interest on a 365-day year: 10000 at rate 0.12 for 30 days gives 36000
			// / 365 = 98.63..., stored as "98.63".
			interest = amount * annualizedReturnRate * diffDayNum / 365;

			Map<String, String> pMap = initMap();
			pMap.put("projectId", String.valueOf(claims.getProjectId()));
			pMap.put("claimsUserRelationId", String.valueOf(claimsUserRelat.getClaimsUserRelationId()));
			pMap.put("userId", userId);
			// Looked up once per period; a subscriber without an account of type 1 aborts the
			// whole subscription.
			UserAccount ua = takeUserAccount(applicationContext, userId);
			pMap.put("accountNo", ua.getAccountNo());
			pMap.put("expectedInterestAmount", formatNum(interest));
			// Each period is keyed by its end day in yyyyMMdd form.
			pMap.put("expectedInterestMonth", sdfShort.format(nextTime));
			// These rows are written with type 2, while resizeInterest only touches type 1 rows,
			// so they are never rescaled there.
			pMap.put("expectedInterestType", String.valueOf(2));
			pMap.put("createTime", DateTimeUtils.currentDay());

			ExpectedInterest ei = expectedInterestDAO.insert(pMap);
			if (null == ei) {
				throw new RollBackException("操作失败");
			}

			// The next boundary is one month after the previous one, counted from the calendar
			// date rather than from now.
			date.setTime(nextTime);
			date.add(Calendar.MONTH, 1);
			nextTime = date.getTime();
		}
	}

	// 获取账户信息
	private UserAccount takeUserAccount(ApplicationContext applicationContext, String userId) {
		List<Condition> conditionList = new ArrayList<Condition>();
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		condition = new Condition("accountType", ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);

		EntityDao<UserAccount> userAccountDAO = applicationContext.getEntityDAO("userAccount");
		List<UserAccount> userAccountList = userAccountDAO.inquireByCondition(conditionList);
		if (null == userAccountList) {
			throw new RollBackException("操作失败");
		}
		// A null list aborts without a code, an empty one with code 6002; otherwise only the first
		// matching account is used.
		if (userAccountList.isEmpty()) {
			throw new RollBackException("操作失败", 6002);
		}

		return userAccountList.get(0);
	}

	// 获取当前时间
	private Calendar getCalendar() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			// The text from DateTimeUtils.currentDay is parsed as yyyy-MM-dd, giving today at
			// midnight; any parse failure aborts the request.
			date = format.parse(DateTimeUtils.currentDay());
		} catch (Exception e) {
			throw new RollBackException("操作失败");
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	private String formatNum(double d) {
		DecimalFormat df = new DecimalFormat("0.00");
		// RoundingMode.DOWN truncates toward zero: 98.639 gives "98.63" and -1.239 gives "-1.23";
		// the decimal separator follows the default locale.
		df.setRoundingMode(RoundingMode.DOWN);
		return df.format(d);
	}

	// 获取两日期之间的天数数值，如："2015-11-20",和“2015-12-22”两个时间的差距
	private long takeDiffDayNum(String day1, String day2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		long to, from;
		try {
			to = df.parse(day1).getTime();
			from = df.parse(day2).getTime();
		} catch (ParseException e) {
			throw new RollBackException("操作失败");
		}
		// Both dates parse to midnight, so the quotient is whole days; it is negative when day1 is
		// the earlier date.
		return (to - from) / (1000 * 60 * 60 * 24);
	}

	private int takeDiffMonthNum(Date date1, Date date2) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();

		c1.setTime(date1);
		c2.setTime(date2);
		int y1 = c1.get(Calendar.YEAR);
		int y2 = c2.get(Calendar.YEAR);
		// Only year and month fields count, so two dates in the same month give 0 however far
		// apart their days are.
		return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH) + (12 * (y1 - y2));
	}

	// 重置直投预期收益
	private void resizeInterest(ApplicationContext applicationContext, ProjectUserRelation prjUserRelat, long userId, long amount) {
		// 查询出本直投相关的所有预期收益
		EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext.getEntityDAO("expectedInterest");
		List<Condition> conditionList = new ArrayList<Condition>(4);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, String.valueOf(userId));
		conditionList.add(condition);
		condition = new Condition("projectId", ConditionTypeEnum.EQUAL, String.valueOf(prjUserRelat.getProjectId()));
		conditionList.add(condition);
		// Only the transferor's type 1 rows for this direct investment whose period is compared
		// with GRATE against today's yyyyMMdd date are touched; other rows stay as they were.
		condition = new Condition("expectedInterestMonth", ConditionTypeEnum.GRATE, formatDate(DateTimeUtils.currentYYYYMMDDDay()));
		conditionList.add(condition);
		condition = new Condition("expectedInterestType", ConditionTypeEnum.EQUAL, String.valueOf(1));
		conditionList.add(condition);
		conditionList.add(new Condition("projectUserRelationId", ConditionTypeEnum.EQUAL, String.valueOf(prjUserRelat.getProjectUserRelationId())));
		List<ExpectedInterest> expectedInterestList = expectedInterestDAO.inquireByCondition(conditionList);

		// prjUserRelat already includes this subscription, so curAmount is what the transferor
		// still holds and rawAmount is the principal the existing rows were based on.
		long curAmount = prjUserRelat.getInvestmentAmount() - prjUserRelat.getCurrentClaimAmount();
		// 预期收益已按本次认购前的剩余金额计算
		long rawAmount = curAmount + amount;

		// 债权转让的金额等于本直投的认购金额，则删除预期收益
		if (0L == curAmount) {
			// When nothing remains, every selected row is deleted; one failed delete aborts the
			// whole request.
			Iterator<ExpectedInterest> it = expectedInterestList.iterator();
			while (it.hasNext()) {
				ExpectedInterest expectedInterest = it.next();
				PrimaryKey pk = new PrimaryKey();
				pk.putKeyField("expectedInterestId", String.valueOf(expectedInterest.getExpectedInterestId()));
				boolean isDelete = expectedInterestDAO.delete(pk);
				if (!isDelete) {
					throw new RollBackException("操作失败");
				}
			}
			return;
		}

		double curInterest = 0.0;
		Iterator<ExpectedInterest> it = expectedInterestList.iterator();
		while (it.hasNext()) {
			ExpectedInterest expectedInterest = it.next();
			// Each row is scaled by remaining over previous principal: an investment of 10000 with
			// 2000 transferred before and 3000 now gives 5000 / 8000, so 80.00 becomes 50.00.
			curInterest = ((double) curAmount / rawAmount) * expectedInterest.getExpectedInterestAmount();

			// The full row is written back with only the amount changed.
			Map<String, String> expectedInterestMap = expectedInterest.toMap();
			expectedInterestMap.put("expectedInterestAmount", format(curInterest));
			ExpectedInterest curExpectedInterest = expectedInterestDAO.update(expectedInterestMap);
			if (null == curExpectedInterest) {
				throw new RollBackException("操作失败");
			}
		}
	}

	// Turns a dashed date into the yyyyMMdd form used for expectedInterestMonth; null becomes an
	// empty string.
	private String formatDate(String date) {
		if (null == date) {
			return "";
		}
		return date.replaceAll("-", "");
	}

	// A fresh map for each DAO call keeps keys from a previous call out of the next one.
	Map<String, String> initMap() {
		return new HashMap<String, String>();
	}

	// The same truncating two-decimal format as formatNum, used for claim progress and rescaled
	// interest amounts.
	private String format(double d) {
		DecimalFormat df = new DecimalFormat("0.00");
		df.setRoundingMode(RoundingMode.DOWN);
		return df.format(d);
	}
}
