/*
 * Records a logged-in user's direct investment in a project, and rolls the work back by throwing
 * RollBackException with a message and sometimes a numeric code. execute locks and reads the
 * user's accounts, takes the type 1 (balance) and type 2 (award) accounts, and works out their new
 * balances for the chosen pay type. It then checks the project's start date, the amount rules and
 * the amount still needed, and caps the amount at what is still needed. Next it updates the
 * project under an optimistic check on its svn column, inserts the relation row and one
 * expected-interest row per period, and last writes both account balances. Static counters compare
 * version-conflict failures with total requests and print the ratio once a request finds the
 * project full.
 */
package com.privania.investment.project.userrelation;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Parameters arrive AES-encrypted as a flat string map, the caller must be logged in, and a
 * successful call answers with JSON that carries no data.
 */
@ServiceConfig(act = "insertProjectUserRelation", importantParameters = { "session", "encryptType", "projectId",
        "preInverstmentAmount", "payType" }, minorParameters = { "agreementURL" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "新增用户直投", validateParameters = {

                @Field(fieldName = "projectUserRelationId", fieldType = FieldTypeEnum.BIG_INT, description = "直接投资关系id"),
                @Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "项目id"),
                @Field(fieldName = "payType", fieldType = FieldTypeEnum.BIG_INT, description = "付款方式1:使用账户余额2:使用奖励3:使用账户余额+奖励4:银行卡支付"),
                @Field(fieldName = "investmentAmount", fieldType = FieldTypeEnum.BIG_INT, description = "投资金额"),
                @Field(fieldName = "preInverstmentAmount", fieldType = FieldTypeEnum.BIG_INT, description = "预投资金额"),
                @Field(fieldName = "investmentStatus", fieldType = FieldTypeEnum.TYINT, description = "投资成功失败状态1-表示成功 0-表示失败"),
                @Field(fieldName = "claimsAmount", fieldType = FieldTypeEnum.BIG_INT, description = "债券转让金额"),
                @Field(fieldName = "agreementURL", fieldType = FieldTypeEnum.CHAR64, description = "合同url"),
                @Field(fieldName = "createTime", fieldType = FieldTypeEnum.DATETIME, description = "投资时间"),

                @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class InsertProjectUserRelationService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(
            InsertProjectUserRelationService.class);

    private static final AtomicLong synExceptionNum = new AtomicLong();

    private static final AtomicLong totalNum = new AtomicLong();
    // 项目满额后置为true，此后不再累计总请求数
    private static boolean isComplete = false;

    @Override
    public void execute() {
        // Once any request has seen the project fully funded, later requests are no longer
        // counted.
        if (!isComplete) {
            totalNum.incrementAndGet();
        }
        // 初始化参数
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();
        if (logger.isDebugEnabled()) {
            // A copy is logged so that session is left out of the log while the real map keeps it.
            Map<String, String> loggedParameters = new HashMap<>(parameters);
            loggedParameters.remove("session");
            logger.debug("parameters={}", loggedParameters);
        }
        // 根据用户id查询账户信息
        List<UserAccount> ua = takeUserAccount(applicationContext, String.valueOf(applicationContext.getUserId()));
        // 解析账户余额
        UserAccount balance = parseBalanceAccount(ua);
        // 解析账户奖励
        UserAccount award = parseAwardAccount(ua);
        // Both ids are kept for resizeAccountBalance; the balance and award entries must both be
        // in the list.
        long balanceId = balance.getAccountId();
        long awardId = award.getAccountId();
        // 校验并获取需要更新的账户金额
        double[] money = validateAccountAndTakeMoney(parameters, balance, award);

        // 根据项目id查询项目信息
        EntityDao<Project> projectDAO = applicationContext.getEntityDAO("project");
        PrimaryKey pk = new PrimaryKey();
        pk.putKeyField("projectId", parameters.get("projectId"));
        Project project = projectDAO.inqurieNoCacheByKey(pk);
        if (null == project) {
            throw new RollBackException("操作失败");
        }

        // 项目未到开始投资时间
        if (new Date().before(project.getLendStartDate())) {
            // Thrown while the current time is still before the project's lend start date.
            throw new RollBackException("项目还未开始");
        }

        // 实际投资金额
        long investmentAmount = 0;
        // 预投资金额
        long preInvestment = Long.valueOf(parameters.get("preInverstmentAmount"));
        // 项目中最小投资金额
        long minLendAmount = project.getMinLendMoneyAmount();
        // 项目中指定的最小增量
        long minIncreamentAmount = project.getMinIncreamentAmount();
        // 校验金额合理性(合法性)
        validateMoney(preInvestment, minLendAmount, minIncreamentAmount);

        // 判断还需借款
        long needLoadMoney = project.getNeedLoadMoneyAmount();
        // 还需借款金额为0
        if (0 == needLoadMoney) {
            // Reached when nothing is left to fund. The flag stops further counting, and the ratio
            // is printed on each such request, for example 30 conflicts over 600 requests prints
            // 0.05.
            if (!isComplete) {
                isComplete = true;
            }
            System.out.println("==================Hit rate=========================\r\n");
            System.out.println("SynException Hit Num : " + synExceptionNum + "\r\n");
            System.out.println("SynException Hit percent : " + (double) synExceptionNum.get() / totalNum.get() + "\r\n");
            System.out.println("===================================================\r\n");

            // Code 5002 tells the caller the project is full.
            throw new RollBackException("融资已满额", 5002);
        }

        // 预投资金额小于需要借款金额
        boolean isValid = preInvestment <= needLoadMoney;
        // If the request fits, it is invested in full. Otherwise only the remainder is taken: with
        // 3000 still needed and 5000 requested, 3000 is invested.
        if (isValid) {
            investmentAmount = preInvestment;
        } else {
            investmentAmount = needLoadMoney;
            // 只扣除实际投资金额
            Map<String, String> payParameters = new HashMap<>(parameters);
            payParameters.put("preInverstmentAmount", String.valueOf(investmentAmount));
            money = validateAccountAndTakeMoney(payParameters, balance, award);
        }

        // 总借款金额
        long totalMoney = project.getLoadMoneyAmount();
        // 当前借款金额
        long currentLoadMoney = project.getCurrentLoadMoneyAmount() + investmentAmount;
        // 放款进度
        String currentProgress = format((double) currentLoadMoney / totalMoney);
        // 还需借款金额
        long needLoadMoneyAmount = totalMoney - currentLoadMoney;
        // Example: total 100000, current 40000 plus an investment of 10000 gives 50000, progress
        // "0.50" and 50000 still needed.
        long userId = applicationContext.getUserId();
        int rows = updateProject(projectDAO, project, currentLoadMoney, currentProgress, needLoadMoneyAmount, userId);
        // 更新项目错误/乐观锁(svn)冲突
        if (0 == rows) {
            synExceptionNum.incrementAndGet();
            throw new RollBackException("并发异常, 请重试", 5001);
        }

        parameters.put("userId", String.valueOf(userId));
        parameters.put("investmentAmount", String.valueOf(investmentAmount));
        // 投资状态为成功
        parameters.put("investmentStatus", "1");
        // 投资时间
        parameters.put("createTime", DateTimeUtils.currentDay());
        // 投资id和转让金额不取自请求
        parameters.remove("projectUserRelationId");
        // These values are never taken from the request; the insert must not receive
        // client-supplied ids or transfer amounts.
        parameters.remove("claimsAmount");
        parameters.remove("currentClaimAmount");

        EntityDao<ProjectUserRelation> entityDAO = applicationContext.getEntityDAO("projectUserRelation");
        // The returned entity supplies projectUserRelationId, which every expected-interest row
        // refers to.
        ProjectUserRelation entity = entityDAO.insert(parameters);
        if (null == entity) {
            throw new RollBackException("操作失败");
        }

        // 插入预期收益
        insertExpectedInterest(applicationContext, balance, project, entity, String.valueOf(userId), investmentAmount);

        // 更新用户账户余额
        resizeAccountBalance(applicationContext, balanceId, awardId, money);
        // Reached only when every step above succeeded; the account balances are written last.
        applicationContext.success();
    }

    // Writes money[0] to the balance account and money[1] to the award account. These are new
    // absolute balances, not deltas, written as double text such as "4000.0".
    private void resizeAccountBalance(ApplicationContext applicationContext, long balanceId, long awardId,
            double[] money) {
        EntityDao<UserAccount> userAccountDAO = applicationContext.getEntityDAO("userAccount");
        Map<String, String> pMap = initMap();
        pMap.put("accountId", String.valueOf(balanceId));
        pMap.put("accountBalance", String.valueOf(money[0]));
        UserAccount ua = userAccountDAO.update(pMap);
        if (null == ua) {
            throw new RollBackException("操作失败");
        }
        // The same map is reused, and putting the keys again replaces the first account's values.
        pMap.put("accountId", String.valueOf(awardId));
        pMap.put("accountBalance", String.valueOf(money[1]));
        ua = userAccountDAO.update(pMap);
        if (null == ua) {
            throw new RollBackException("操作失败");
        }
    }

    // Returns the balances after payment, {balance, award}, and does not change the database. A
    // missing payType makes the String switch throw NullPointerException, and a non-numeric amount
    // makes Long.valueOf throw NumberFormatException.
    private double[] validateAccountAndTakeMoney(Map<String, String> parameters, UserAccount balance, UserAccount award) {
        String payType = parameters.get("payType");

        // 预投资金额
        long preInvestmentAmount = Long.valueOf(parameters.get("preInverstmentAmount"));
        double rmbTypeMoney = 0d;
        double awardTypeMoney = 0d;

        // 支付方式1:使用账户余额2:使用奖励3:使用账户余额+奖励4:银行卡支付
        switch (payType) {
        case "1":
            // Type 1 pays from the balance account only, and rejects amounts above it.
            if (preInvestmentAmount > balance.getAccountBalance()) {
                throw new RollBackException("操作非法");
            }
            rmbTypeMoney = balance.getAccountBalance() - preInvestmentAmount;
            awardTypeMoney = award.getAccountBalance();
            break;
        case "2":
            // Type 2 pays from the award account only.
            if (preInvestmentAmount > award.getAccountBalance()) {
                throw new RollBackException("操作非法");
            }
            rmbTypeMoney = balance.getAccountBalance();
            awardTypeMoney = award.getAccountBalance() - preInvestmentAmount;
            break;
        case "3":
            // Type 3 draws on the award first. With balance 500, award 300 and an amount of 600:
            // 800 is enough, the balance becomes 200 and the award 0. With award 1000 instead, the
            // balance stays 500 and the award becomes 400.
            if (preInvestmentAmount > (award.getAccountBalance() + balance.getAccountBalance())) {
                throw new RollBackException("操作非法");
            }
            rmbTypeMoney = award.getAccountBalance() + balance.getAccountBalance() - preInvestmentAmount;
            if (award.getAccountBalance() > preInvestmentAmount) {
                // 奖励足够支付时账户余额不变
                rmbTypeMoney = balance.getAccountBalance();
                awardTypeMoney = award.getAccountBalance() - preInvestmentAmount;
            } else {
                awardTypeMoney = 0D;
            }
            break;

        case "4":
            // Type 4, bank card, leaves both account balances unchanged.
            rmbTypeMoney = balance.getAccountBalance();
            awardTypeMoney = award.getAccountBalance();
            break;

        default:
            // Any other payType is rejected.
            throw new RollBackException("操作失败");
        }
        return new double[] { rmbTypeMoney, awardTypeMoney };
    }

    // Returns the first type 1 account, or null if the list has none.
    private UserAccount parseBalanceAccount(List<UserAccount> ua) {
        for (UserAccount account : ua) {
            if (1 == account.getAccountType()) {
                return account;
            }
        }
        return null;
    }

    // Returns the first type 2 account, or null if the list has none.
    private UserAccount parseAwardAccount(List<UserAccount> ua) {
        for (UserAccount account : ua) {
            if (2 == account.getAccountType()) {
                return account;
            }
        }
        return null;
    }

    /**
     * 校验金额合理性
     * 
     * @param amount
     * @param minLendAmount
     * @param minIncreamentAmount
     */
    private void validateMoney(long amount, long minLendAmount, long minIncreamentAmount) {
        // 合理 = (投入金额大于等于最小金额)并且(超出最小金额的部分是最小增量的整数倍)
        boolean isValidate = (amount >= minLendAmount)
                && (0 == (amount - minLendAmount) % minIncreamentAmount);
        // Example with minimum 1000 and increment 100: 1300 passes, while 1250 leaves 250 % 100 =
        // 50 and 900 is below the minimum, so both fail with 5004. An increment of 0 makes % throw
        // ArithmeticException.
        if (!isValidate) {
            throw new RollBackException("操作失败", 5004);
        }
    }

    /**
     * 插入预期收益
     * 
     * @param applicationContext
     * @param ua
     * @param project
     * @param prjUserRelat
     * @param userId
     * @param amount
     */
    private void insertExpectedInterest(ApplicationContext applicationContext, UserAccount ua, Project project,
                                        ProjectUserRelation prjUserRelat, String userId, long amount) {
        // Splits the period from now until the project's lend money date into monthly slices, and
        // inserts one ExpectedInterest row per slice with simple daily interest.
        EntityDao<ExpectedInterest> expectedInterestDAO = applicationContext.getEntityDAO("expectedInterest");

        double annualizedReturnRate = project.getAnnualizedReturnRate();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date endTime = project.getLendMoneyDate();
        // 起始时间
        Date currentDate = new Date();
        // Starts from today at midnight, so the first slice ends one calendar month after today.
        Calendar date = getCalendar();
        date.add(Calendar.MONTH, 1);
        // 末尾时间，插入到数据库的时间
        Date nextTime = date.getTime();

        // 从当前日期起的月份差，期数至多为其加一
        int diffMonth = takeDiffMonthNum(endTime, currentDate);

        // Example slice: amount 10000 at rate 0.12 over 30 days gives 10000*0.12*30/365 =
        // 98.63..., stored as "98.63".
        long diffDayNum = 0;
        double interest = 0;
        SimpleDateFormat sdfShort = new SimpleDateFormat("yyyyMMdd");

        // The loop stops once currentDate reaches endTime. An endTime two and a half months ahead
        // gives slices ending at +1 month, +2 months and then endTime. No rows are written if
        // endTime is not after now.
        for (int i = 0; i <= diffMonth && currentDate.before(endTime); i++) {
            // 最后一期计息到结束日期
            if (!nextTime.before(endTime)) {
                nextTime = endTime;
            }
            // Both dates are reduced to day text first, so the time of day of the first start is
            // dropped from the day count.
            diffDayNum = takeDiffDayNum(sdf.format(nextTime), sdf.format(currentDate));
            // 计算应得利息
            currentDate = nextTime;
            interest = amount * annualizedReturnRate * diffDayNum / 365;

            // 在预期收益表插入一条记录
            Map<String, String> pMap = initMap();
            pMap.put("projectId", String.valueOf(project.getProjectId()));
            pMap.put("projectUserRelationId", String.valueOf(prjUserRelat.getProjectUserRelationId()));
            pMap.put("userId", userId);
            // 账户编号
            pMap.put("accountNo", ua.getAccountNo());
            pMap.put("expectedInterestAmount", formatNum(interest));
            // 预期收益月份
            pMap.put("expectedInterestMonth", sdfShort.format(nextTime));
            // 预期收益类型1:投资预期收益
            pMap.put("expectedInterestType", String.valueOf(1));
            pMap.put("createTime", DateTimeUtils.currentDay());

            ExpectedInterest ei = expectedInterestDAO.insert(pMap);
            if (null == ei) {
                throw new RollBackException("操作失败");
            }
            // 移动一个月
            date.setTime(nextTime);
            date.add(Calendar.MONTH, 1);
            nextTime = date.getTime();

        }
    }

    /**
     * 查询用户账户信息
     * <p>
     * 根据用户id查询用户该用户下的所有账户
     * </p>
     * 
     * @param applicationContext
     * @param userId
     * @return
     */
    private List<UserAccount> takeUserAccount(ApplicationContext applicationContext, String userId) {
        // Runs the locking update before the read, so the balances read below belong to rows this
        // transaction has already updated.
        EntityDao<UserAccount> userAccountDAO = applicationContext.getEntityDAO("userAccount");

        // 对该用户的账户执行空更新以锁定账户行
        lockUserAccount(userAccountDAO, userId);

        // 根据用户id从 用户账户表 查询该用户下的所有账户信息
        List<Condition> conditionList = new ArrayList<>();
        Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
        conditionList.add(condition);
        // A null result and an empty list fail differently: null gives a generic failure, and no
        // accounts gives code 6002.
        List<UserAccount> userAccountList = userAccountDAO.inquireNoCacheByCondition(conditionList);
        if (null == userAccountList) {
            throw new RollBackException("操作失败");
        }
        //账户不存在
        if (userAccountList.isEmpty()) {
            throw new RollBackException("操作失败", 6002);
        }
        return userAccountList;
    }

    // 以userId更新自身，锁定userAccount表中该用户的数据
    private static String USER_ACCOUNT_SQL = "UPDATE userAccount SET userId = ? WHERE userId = ?";

    // Fails with "账户不存在" when the DAO reports the update as unsuccessful.
    private void lockUserAccount(EntityDao<UserAccount> userAccountDAO, String userId) {
        Map<String, String> pMap = initMap();
        pMap.put("userId", userId);
        boolean isLocked = userAccountDAO.executeUpdateBySql(new String[] { "userAccount" }, USER_ACCOUNT_SQL,
                new String[] { userId, userId }, pMap);
        if (!isLocked) {
            throw new RollBackException("账户不存在");
        }
    }

    /**
     * 更新项目信息(实际投资金额、还需借款金额)
     * 
     * @param projectDAO
     * @param project
     * @param currentLoadMoney
     * @param currentProgress
     * @param needLoadMoneyAmount
     * @param userId
     */
    private int updateProject(EntityDao<Project> projectDAO, Project project, long currentLoadMoney,
                              String currentProgress, long needLoadMoneyAmount, long userId) {
        // The values follow the placeholder order of PROJECT_UPDATE_SQL: progress, current amount,
        // amount needed, status, projectId, expected svn. The status is 4 when nothing remains to
        // fund, otherwise 2.
        String[] values;
        int rows;
        if (0 == needLoadMoneyAmount) {
            values = new String[] { currentProgress, String.valueOf(currentLoadMoney),
                    String.valueOf(needLoadMoneyAmount),
                    String.valueOf(4), String.valueOf(project.getProjectId()),
                    String.valueOf(project.getSvn()) };
        } else {
            // 还需借款金额不为0
            values = new String[] { currentProgress, String.valueOf(currentLoadMoney),
                    String.valueOf(needLoadMoneyAmount),
                    String.valueOf(2), String.valueOf(project.getProjectId()),
                    String.valueOf(project.getSvn()) };
        }

        Map<String, String> pMap = initMap();
        pMap.put("userId", String.valueOf(userId));

        rows = projectDAO.executeUpdateBySqlAndTakeRows(new String[] { PROJECT_TABLE_NAME },
                PROJECT_UPDATE_SQL, values, pMap);
        // -1 is treated as a hard failure, while 0 is returned so execute can report a version
        // conflict.
        if (-1 == rows) {
            throw new RollBackException("操作失败");
        }
        return rows;
    }

    // Truncates to two decimals: 0.4999 gives "0.49" and 1.0 gives "1.00".
    private String format(double d) {
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(d);
    }

    private Map<String, String> initMap() {
        return new HashMap<String, String>();
    }

    // svn is incremented in the same statement, so a concurrent update still carrying the old svn
    // matches no row.
    private static String takePrjUpdateSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE PROJECT SET ");
        sql.append("loadMoneyProgress = ?, currentLoadMoneyAmount = ?, needLoadMoneyAmount = ?, projectStatus = ?, svn = (svn+1) ");
        sql.append("WHERE projectId = ? AND svn = ?");
        return sql.toString();
    }

    // The statement is built once during class initialisation and shared by all calls.
    private static final String PROJECT_UPDATE_SQL = takePrjUpdateSQL();
    private static final String PROJECT_TABLE_NAME = "project";

    // Same truncating two-decimal format as format, used for interest amounts.
    private String formatNum(double d) {
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(d);
    }

    // Counts calendar months between the two dates and ignores the day of month. Example: date1 in
    // March of the next year and date2 in November give 2 - 10 + 12 = 4.
    private int takeDiffMonthNum(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c1.setTime(date1);
        c2.setTime(date2);

        int y1 = c1.get(Calendar.YEAR);
        int y2 = c2.get(Calendar.YEAR);

        return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH) + 12 * (y1 - y2);
    }

    // Parsing currentDay's text with yyyy-MM-dd keeps only the date, so the calendar starts at
    // midnight. A parse failure becomes a rollback.
    private Calendar getCalendar() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = format.parse(DateTimeUtils.currentDay());
        } catch (Exception e) {
            throw new RollBackException("操作失败");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // Parses two yyyy-MM-dd strings and divides their millisecond difference by 86,400,000. The
    // result is negative when day1 is earlier, and any parse error becomes a rollback.
    private long takeDiffDayNum(String day1, String day2) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long to, from;
        try {
            to = df.parse(day1).getTime();
            from = df.parse(day2).getTime();
        } catch (ParseException e) {
            throw new RollBackException("操作失败");
        }
        return (to - from) / (1000 * 60 * 60 * 24);
    }
}
