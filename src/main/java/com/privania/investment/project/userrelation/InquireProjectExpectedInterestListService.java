/*
 * Builds a month-by-month schedule of expected interest for a proposed investment amount in one
 * project, from today up to the project's lend-money date. execute loads the project by projectId
 * and rejects amounts that are not a multiple of 10000. It then walks monthly periods that start
 * one month after today, with each period earning amount × annual rate × days ÷ 365, truncated to
 * two decimals. The last period stops at the project's date, and the schedule is returned as a
 * JSON array together with the sum of the truncated figures.
 */
package com.privania.investment.project.userrelation;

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
 * 查询项目预期收益列表
 *
 */
@ServiceConfig(act = "inquireProjectExpectedInterestList",
        importantParameters = {"encryptType", "amount", "projectId"},
        requestEncrypt = CryptEnum.SIGN,
        parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
        responseEncrypt = CryptEnum.PLAIN,
        responseType = ResponseTypeEnum.MAP_DATA_JSON,
        terminalType = TerminalTypeEnum.WEB,
        requireLogin = LoginEnum.NOT_REQUIRE,
        returnParameters = {"totalInterest", "interestList"},
        description = "查询项目预期收益列表",
        validateParameters = {
                @Field(fieldName = "amount",
                        fieldType = FieldTypeEnum.BIG_INT,
                        description = "投资金额"),
                @Field(
                        fieldName = "projectId",
                        fieldType = FieldTypeEnum.BIG_INT,
                        description = "项目ID"),
                @Field(fieldName = "encryptType",
                        fieldType = FieldTypeEnum.TYINT,
                        description = "加密类型")})
public class InquireProjectExpectedInterestListService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(InquireProjectExpectedInterestListService.class);

    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();

        if (logger.isDebugEnabled()) {
            logger.debug("parameters={}", parameters);
        }

        // 获取项目实体
        EntityDao<Project> projectDAO = applicationContext.getEntityDAO("project");
        PrimaryKey pk = new PrimaryKey();
        pk.putKeyField("projectId", String.valueOf(parameters.get("projectId")));
        Project project = projectDAO.inqurieByKey(pk);

        // An unknown projectId aborts the request with a rollback exception rather than returning
        // an empty schedule.
        if (null == project) {
            throw new RollBackException("操作失败");
        }

        // 投资金额
        long amount = Long.valueOf(parameters.get("amount"));
        // 金额是1万的倍数
        validateMoney(amount);
        // 年化收益率
        double annualizedReturnRate = project.getAnnualizedReturnRate();
        // 日期转换
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 项目结束日期
        Date endTime = project.getLendMoneyDate();
        // 循环起息日期
        Date currentDate = new Date();
        // 循环结束日期
        Calendar date = getCalendar();
        // getCalendar gives today at midnight, so the first period ends at midnight on the same
        // day of next month; Calendar clamps month ends, so the 31st becomes the last day of a
        // shorter month.
        date.add(Calendar.MONTH,1);
        Date nextTime = date.getTime();

        // 获取预期收益
        // 从当前日期起的月份差，期数至多为其加一
        int diffMonth = takeDiffMonthNum(endTime,currentDate);
        long diffDayNum = 0;
        double interest = 0;
        double totalInterest = 0;
        List<Map<String, String>> interestMapList = new ArrayList<>();

        // The loop cannot outrun the end date: at i = diffMonth, nextTime already lies in the
        // month after endTime, so the else branch is reached by then at the latest.
        for (int i = 0; i <= diffMonth; i++) {
            Map<String, String> interestMap = new HashMap<>(2, 1);
            // before() is strict, so a period boundary that falls exactly on endTime is handled by
            // the else branch, which yields the same day count from endTime.
            if (nextTime.before(endTime)) {
                // Both dates are reduced to yyyy-MM-dd text first, so the time of day in the
                // initial new Date() does not affect the whole-day count.
                diffDayNum = takeDiffDayNum(sdf.format(nextTime), sdf.format(currentDate));
                // Moving the start forward makes each period begin exactly where the previous one
                // ended.
                currentDate = nextTime;
                // The long amount is promoted to double by the rate, e.g. 10000 × 0.08 × 31 / 365
                // = 67.945…, which formatNum shows as "67.94".
                interest = ((amount * annualizedReturnRate * diffDayNum) / 365);
                interestMap.put("date", sdf.format(nextTime));
                interestMap.put("interest", formatNum(interest));

                date.setTime(nextTime);
                date.add(Calendar.MONTH, 1);
                nextTime = date.getTime();
            }else{
                // 最后一期按项目结束日期计息
                diffDayNum = takeDiffDayNum(sdf.format(endTime), sdf.format(currentDate));
                interest = ((amount * annualizedReturnRate * diffDayNum) / 365);
                interestMap.put("date", sdf.format(endTime));
                interestMap.put("interest", formatNum(interest));
                totalInterest += Double.parseDouble(formatNum(interest));
                interestMapList.add(interestMap);
                break;
            }

            // The total adds the already truncated figures, so it equals the sum of the listed
            // values rather than a truncation of the exact sum.
            totalInterest += Double.parseDouble(formatNum(interest));
            interestMapList.add(interestMap);
        }

        // 返回数据
        Map rstMap = new HashMap<>(2, 1);
        rstMap.put("totalInterest", formatNum(totalInterest));
        // The list is serialised to a JSON array and stored as one value of the result map.
        rstMap.put("interestList", JsonUtils.mapListToJsonArray(interestMapList));
        applicationContext.setMapData(rstMap);
        applicationContext.success();
    }

    // RoundingMode.DOWN truncates toward zero and the pattern always gives two decimals, e.g.
    // 67.9452 → "67.94" and 5 → "5.00".
    private String formatNum(double d) {
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(d);
    }

    // Returns date1 minus date2 in calendar months, taken from year and month fields only.
    private int takeDiffMonthNum(Date date1, Date date2) {
        Calendar d1 = Calendar.getInstance();
        Calendar d2 = Calendar.getInstance();
        d1.setTime(date1);
        d2.setTime(date2);
        int y1 = d1.get(Calendar.YEAR);
        int y2 = d2.get(Calendar.YEAR);
        return (d1.get(Calendar.MONTH) - d2.get(Calendar.MONTH)) + 12 * (y1 - y2);
    }

    // Yields today at midnight by parsing DateTimeUtils.currentDay() with yyyy-MM-dd; any failure
    // is turned into a rollback exception.
    private Calendar getCalendar() {
        Date date = null;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = format.parse(DateTimeUtils.currentDay());
        } catch (Exception e) {
            throw new RollBackException("操作失败");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // Parses both yyyy-MM-dd strings to midnight and returns day1 minus day2 in whole days using
    // integer division by 86,400,000 ms; the result is negative when day1 is earlier.
    private long takeDiffDayNum(String day1, String day2){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long to;
        long from;
        try {
            to = df.parse(day1).getTime();
            from = df.parse(day2).getTime();
        } catch (ParseException e) {
            throw new RollBackException("操作失败");
        }
        return (to - from) / (1000 * 60 * 60 * 24);
    }

    /**
     * 检查金额是1万的整数
     *
     * @param amount
     */
    private void validateMoney(long amount) {
        // 判断金额是否为1万的整数
        boolean isValidate = 0 == amount % 10000L;
        // Zero passes because 0 % 10000 is 0; 25000 is rejected because 25000 % 10000 leaves 5000.
        if (isValidate == false) {
            // Error code 5004 marks this case apart from the generic failures raised elsewhere in
            // this service.
            throw new RollBackException("操作失败", 5004);
        }
    }
}
