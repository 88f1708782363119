/*
 * Quotes the expected return on buying a given amount of a claim. It loads the claim by claimsId
 * and then the claim's project, and checks the amount. It then splits the time from today up to
 * the project's lend date into monthly periods. Each period's interest is amount times the claim's
 * annualized rate times the period's days over 365. The periods form the JSON interest list, and
 * their sum plus the claim's allowance becomes realInterest. A missing record or a rejected amount
 * throws RollBackException before any result is set.
 */
package com.privania.investment.claims.userrelation;

import com.privania.entity.Claims;
import com.privania.entity.Project;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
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
import com.framework.utils.JsonUtils;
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询债权认购预期收益
 * @param	amount	require	long	投资金额
 * @param	claimsId	require	long	债权，债权信息所在
 */
@ServiceConfig(act = "inquireClaimsExpectedInterestList", importantParameters = { "encryptType", "amount",
		"claimsId" }, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.NOT_REQUIRE, returnParameters = { "realInterest", "allowance", "realAmount", "interestList" }, description = "查询债权认购预期收益列表", validateParameters = { @Field(fieldName = "amount", fieldType = FieldTypeEnum.BIG_INT, description = "投资金额"), @Field(fieldName = "claimsId", fieldType = FieldTypeEnum.BIG_INT, description = "债权转让ID"), @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class InquireClaimsExpectedInterestListService implements Service
{
	private Logger logger = LogFactory.getInstance().getLogger(InquireClaimsExpectedInterestListService.class);

	@Override
	public void execute()
	{
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if (logger.isDebugEnabled())
		{
			logger.debug("parameters={}", parameters);
		}

		//查询债权信息，根据债权Id，获取债权信息和返利金额
		EntityDao<Claims> claimsDAO = applicationContext.getEntityDAO("claims");
		PrimaryKey pk = new PrimaryKey();
		pk.putKeyField("claimsId", String.valueOf(parameters.get("claimsId")));
		// A missing claim and a missing project throw the same generic failure, so the caller
		// cannot tell which lookup failed.
		Claims claims = claimsDAO.inqurieByKey(pk);
		if (null == claims)
		{
			throw new RollBackException("操作失败");
		}

		//查询项目，为了获取发放利息时间
		EntityDao<Project> projectDAO = applicationContext.getEntityDAO("project");
		pk = new PrimaryKey();
		pk.putKeyField("projectId", String.valueOf(claims.getProjectId()));
		Project project = projectDAO.inqurieByKey(pk);
		if (null == project)
		{
			throw new RollBackException("操作失败");
		}

		//获取投资金额
		long amount = Long.valueOf(parameters.get("amount"));

		validateMoney(amount);
		//年化收益率
		double annualizedReturnRate = claims.getAnnualizedReturnRate();
		//返利金额
		double allowance = claims.getAllowance();

		//计算回款时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		//放款日期，作为计息截止日期
		Date endTime = project.getLendMoneyDate();
		//1，获取当前时间。2，当前月份加一
		Date currentDate = new Date();
		//日历对象
		Calendar date = getCalendar();
		// The calendar starts at today's midnight, so the first period ends one month after today
		// and carries no time of day.
		date.add(Calendar.MONTH, 1);
		Date nextTime = date.getTime();

		//减去时间差，计算总收益
		//月数
		int diffMonth = takeDiffMonthNum(endTime, currentDate);
		long diffDayNum = 0;
		double interest = 0;
		double totalInterest = 0;
		List<Map<String, String>> interestMapList = new ArrayList<Map<String, String>>();
		// The periods run from today, so there are at most diffMonth + 1 of them, counted from
		// today's month to the lend date's; the last one ends on the lend date. If diffMonth is
		// negative, the list stays empty and the total interest is 0.
		for (int i = 0; i <= diffMonth; i++)
		{
			Map<String, String> interestMap = new HashMap<String, String>(2, 1);
			/**
			 * 本期计息 = 投资金额 * 年化收益率 * 本期天数 / 365
			 */
			if (nextTime.before(endTime))
			{
				//本期起止日期的天数差
				diffDayNum = takeDiffDayNum(sdf.format(nextTime), sdf.format(currentDate));
				// The next period starts where this one ended, so consecutive periods share a
				// boundary and no day is skipped or counted twice.
				currentDate = nextTime;
				// With amount 10000, rate 0.12 and a 31-day period, this is 10000 × 0.12 × 31 /
				// 365 ≈ 101.9178, which formatNum shows as 101.91.
				interest = amount * annualizedReturnRate * diffDayNum / 365;
				//本期回款时间
				interestMap.put("date", sdf.format(nextTime));
				interestMap.put("interest", formatNum(interest));
				date.setTime(nextTime);
				// Each month is added to the previous period end, so Calendar's day clamping
				// carries forward: a period ending on the 31st, followed by a 30-day month, ends
				// on the 30th, and later periods keep that day.
				date.add(Calendar.MONTH, 1);
				nextTime = date.getTime();
				totalInterest += interest;
				interestMapList.add(interestMap);
			}
			else
			{
				//最后一期，计息到截止日期
				diffDayNum = takeDiffDayNum(sdf.format(endTime), sdf.format(currentDate));
				// This period is cut at the lend date; the day count is zero or negative when the
				// lend date is not after the period start.
				interest = amount * annualizedReturnRate * diffDayNum / 365;
				interestMap.put("date", sdf.format(endTime));
				interestMap.put("interest", formatNum(interest));
				totalInterest += interest;
				interestMapList.add(interestMap);
				break;
			}
		}

		// The raw map holds only strings; realAmount uses String.valueOf on a double, so 10000
		// minus an allowance of 50.0 gives 9950.0, not a two-place figure.
		Map rstMap = new HashMap<String, String>(2, 1);
		//预期收益=利息+返利金额
		rstMap.put("realInterest", formatNum(totalInterest + allowance));
		//返利金额
		rstMap.put("allowance", String.valueOf(allowance));
		//实际支付金额
		rstMap.put("realAmount", String.valueOf(amount - allowance));
		//利息列表
		rstMap.put("interestList", JsonUtils.mapListToJsonArray(interestMapList));
		applicationContext.setMapData(rstMap);
		applicationContext.success();

	}

	/**
	 * 验证投资金额必须是万的倍数
	 * @param amount
	 */
	private void validateMoney(long amount)
	{
		// Zero and negative multiples also pass; 25000 leaves 5000 and is rejected with code 5004.
		boolean isValidate = 0 == amount % 10000;
		if (!isValidate)
		{
			throw new RollBackException("操作失败", 5004);
		}
	}

	/**
	 * 格式化数字，小数点后保留两位，多余位数舍去
	 */
	private String formatNum(final double d)
	{
		DecimalFormat df = new DecimalFormat("0.00");
		// DOWN truncates toward zero instead of rounding, so 101.9178 gives 101.91 and -1.239
		// gives -1.23.
		df.setRoundingMode(RoundingMode.DOWN);
		return df.format(d);
	}

	//计算两个时间差，返回的是月的差值
	private int takeDiffMonthNum(Date date1, Date date2)
	{

		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(date1);
		c2.setTime(date2);
		int y1 = c1.get(Calendar.YEAR);
		int y2 = c2.get(Calendar.YEAR);
		// Only the year and month fields count and days are ignored. A lend date in month index 2
		// of next year against today in month index 11 gives 2 − 11 + 12 = 3.
		return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH) + 12 * (y1 - y2);
	}

	private Calendar getCalendar()
	{
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try
		{
			// Round-tripping today's date through yyyy-MM-dd drops the time of day, leaving
			// midnight.
			date = format.parse(DateTimeUtils.currentDay());
		}
		catch (Exception e)
		{
			throw new RollBackException("操作失败");
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;

	}

	//两个时间差
	private long takeDiffDayNum(String day1, String day2)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		long to;
		long from;
		try
		{
			to = df.parse(day1).getTime();
			from = df.parse(day2).getTime();
		}
		catch (ParseException e)
		{
			throw new RollBackException("操作失败");

		}
		// Integer division drops any partial day; the result is positive when day1 is later than
		// day2.
		return (to - from) / (1000 * 60 * 60 * 24);

	}

}
