/*
 * Serves one page of projects. execute reads pageNo and pageCount, turns the optional filter codes
 * into Condition objects through buildCondition and its five helpers, turns orderby into Order
 * objects through buildOrder, and asks the project DAO for that page. Each project is converted to
 * a string map and given the server date, a calendar-month count between lendStartDate and
 * lendMoneyDate, an absolute project URL and a distinct investor count. The list, the total record
 * count and the total page count go into ApplicationContext. An empty page reports no data, while
 * a null list or a bad date throws RollBackException.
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
import com.framework.entity.pojo.PageModel;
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
 * 分页查询项目列表
 */
@ServiceConfig(act = "inquirePageProjectList",
        importantParameters = {"pageCount", "pageNo", "encryptType"},
        minorParameters = {"apr", "lendDeadline", "progress", "account", "status", "orderby"},
        requestEncrypt = CryptEnum.SIGN,
        parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
        responseEncrypt = CryptEnum.PLAIN,
        responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON_PAGE,
        terminalType = TerminalTypeEnum.WEB,
        requireLogin = LoginEnum.NOT_REQUIRE,
        returnParameters = {"projectId", "projectName", "lendMoneyDate", "lendMoneyWay", "annualizedReturnRate", "loadMoneyAmount",
                "loadMoneyProgress", "currentLoadMoneyAmount", "needLoadMoneyAmount", "minLendMoneyAmount", "minIncreamentAmount",
                "projectStatus", "lendStartDate", "effectiveStartTime", "effectiveEndTime", "projectDesc", "createTime", "currentServerTime","projectCode",
        "guarantorAdvice","lendDeadlineByMonthNum","companyCredit","companyBackground","companyInfo","companyOperatingStatus","projectURL","personNum"},
        description = "分页查询项目列表",
        validateParameters = {
                @Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"),
                @Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),

                @Field(fieldName = "apr", fieldType = FieldTypeEnum.TYINT, description = "年化利率条件;1:10%以下  2:10%-15% 3:15%-20%"),
                @Field(fieldName = "lendDeadline", fieldType = FieldTypeEnum.TYINT, description = "还款日期条件;1:60天以下  2:60-180天 3:180天-360天 4:360天以上"),
                @Field(fieldName = "progress", fieldType = FieldTypeEnum.TYINT, description = "融资进度条件;1:50%以下  2:50%-80% 3:80%以上"),
                @Field(fieldName = "account", fieldType = FieldTypeEnum.TYINT, description = "融资金额条件;1:200W以下  2:200W-500W 3:500W-1000W 4:1000W以上"),
                @Field(fieldName = "status", fieldType = FieldTypeEnum.TYINT, description = "融资状态条件;1:即将上线  2:未满在投 3:企业还款中 4:企业已还款"),
                @Field(fieldName = "orderby", fieldType = FieldTypeEnum.CHAR32, description = "排序条件;1:apr_([up|down])年化利率(升降)2:account_([up|down])融资金额3:progress_([up|down])融资进度4:lendDeadline([up|down])还款日期5:lendCycle_([up|down])还款周期"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")
        }
)
public class InquirePageProjectListService implements Service {

    private Logger logger = LogFactory.getInstance().getLogger(InquirePageProjectListService.class);

    @Override
    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();

        if (logger.isDebugEnabled()) {
            // All request parameters are logged as received, including any session value.
            logger.debug("parameters={}", parameters);
        }

        //实体分页查询
        String pageCount = parameters.get("pageCount");
        String pageNo = parameters.get("pageNo");
        EntityDao<Project> entityDAO = applicationContext.getEntityDAO("project");

        //构建条件
        List<Condition> conditionList = buildCondition(parameters);

        //构建排序
        List<Order> orderList = buildOrder(parameters);

        // A missing or non-numeric pageNo or pageCount makes Integer.parseInt throw
        // NumberFormatException before any query runs.
        PageModel entityPageModel = entityDAO.inquirePageByCondition(conditionList, Integer.parseInt(pageNo), Integer.parseInt(pageCount), orderList);

        List<Project> entityList = entityPageModel.getDataList();
        // A null data list is treated as a failure, while an empty list is a valid "no data"
        // answer that returns before the per-row work.
        if (null == entityList) {
            throw new RollBackException("操作失败");
        } else if (entityList.isEmpty()) {
            applicationContext.noData();
            return;
        }

        //实例中实体到实体map列表
        EntityDao<ProjectUserRelation> prjUserRelatDAO = applicationContext.getEntityDAO("projectUserRelation");

        // From here each project is handled as a map of strings, so the added fields are strings
        // and the original values are read back by key.
        List<Map<String, String>> prjListMapList = ConverterUtils.toMapList(entityList);
        // The date is taken once, so every row on the page carries the same server date.
        String date = DateTimeUtils.currentDay();

        for (Map<String, String> prjListMap : prjListMapList) {
            //添加当前服务器时间
            prjListMap.put("currentServerTime", date);
            //计算放款日期和起息日期的差
            String lendMoneyDate = prjListMap.get("lendMoneyDate");
            String lendStartDate = prjListMap.get("lendStartDate");

            // This value is in calendar months, while the lendDeadline filter and the lendCycle sort
            // count days.
            prjListMap.put("lendDeadlineByMonthNum", String.valueOf(takeDiffMonthNum(lendMoneyDate, lendStartDate)));
            //构造项目URL
            String projectURL = prjListMap.get("projectURL");
            // The stored relative path is prefixed with the upload base URL; a null path is
            // concatenated as the text "null".
            prjListMap.put("projectURL", applicationContext.getUploadURL() + projectURL);
            //计算人数
            prjListMap.put("personNum", buildPersonNum(prjUserRelatDAO, String.valueOf(prjListMap.get("projectId"))));
        }

        //返回数据
        Map rstMap = new HashMap(2, 1.0f);
        rstMap.put("projectList", prjListMapList);

        applicationContext.setListMapData(rstMap);
        // The count and page total describe all matching projects, not just the rows on this page.
        applicationContext.setCount(entityPageModel.getTotalCount());
        applicationContext.setTotalPage(entityPageModel.getTotalPage());
        applicationContext.success();
    }

    //构造投资人数
    private String buildPersonNum(EntityDao<ProjectUserRelation> prjUserRelatDAO, String projectId) {
        // COUNT(DISTINCT userId) counts an investor once even if that investor has several
        // relation rows for the project. The single "?" is bound to projectId.
        final String PERSON_NUM_SQL = "SELECT COUNT(DISTINCT userId) total FROM projectUserRelation WHERE projectId = ?";
        Map<String, String> pMap = new HashMap<String, String>(2, 1.0f);
        pMap.put("projectUserRelationId", null);

        List<Map<String, String>> prjUserRelatList = prjUserRelatDAO.executeQueryBySql(new String[]{"projectUserRelation"}, PERSON_NUM_SQL, new String[]{projectId}, pMap);
        if (null == prjUserRelatList) throw new RollBackException("操作失败");
        // The aggregate query is expected to return exactly one row; a null total becomes "0", so
        // the field is always a numeric string.
        return null == prjUserRelatList.get(0).get("total") ? "0" : prjUserRelatList.get(0).get("total");
    }

    //构造条件
    private List<Condition> buildCondition(Map<String, String> parameters) {
        String apr = parameters.get("apr");
        String lendDeadline = parameters.get("lendDeadline");
        String progress = parameters.get("progress");
        String account = parameters.get("account");
        String status = parameters.get("status");

        // The filter helpers add to this list in turn, and every condition they add is passed to
        // the DAO together. The range codes add two conditions each, so the list can grow past its
        // initial capacity of five.
        List<Condition> conditionList = new ArrayList<Condition>(5);

        //年化利率
        buildAprCondition(conditionList, apr);
        //还款日期条件;1:60天以下  2:60-180天 3:180天-360天 4:360天以上
        buildLendDeadLineCondition(conditionList, lendDeadline);
        //融资进度条件;1:50%以下  2:50%-80% 3:80%以上
        buildProgressCondition(conditionList, progress);
        //融资金额条件;1:200W以下  2:200W-500W 3:500W-1000W 4:1000W以上
        buildAccountCondition(conditionList, account);
        //融资状态条件;1:即将上线  2:未满在投 3:企业还款中 4:企业已还款
        buildStatusCondition(conditionList, status);

        return conditionList;
    }

    //融资状态条件;1:即将上线  2:未满在投 3:企业还款中 4:企业已还款
    private void buildStatusCondition(List<Condition> conditionList, String status) {
        // The null guard is required because a switch on a null String throws
        // NullPointerException. Codes outside 1 to 4 add no condition.
        if (isNull(status)) return;
        final String projectStatus = "projectStatus";
        Condition condition;
        switch (status) {
            // Each code filters projectStatus for equality with the same digit, so code 3 matches
            // projects whose status is "3".
            case "1":
                condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL, "1");
                conditionList.add(condition);
                break;
            case "2":
                condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL, "2");
                conditionList.add(condition);
                break;
            case "3":
                condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL, "3");
                conditionList.add(condition);
                break;
            case "4":
                condition = new Condition(projectStatus, ConditionTypeEnum.EQUAL, "4");
                conditionList.add(condition);
                break;
        }
    }

    //融资金额条件;1:200W以下  2:200W-500W 3:500W-1000W 4:1000W以上
    private void buildAccountCondition(List<Condition> conditionList, String account) {
        if (isNull(account)) return;
        final String loadMoneyAmount = "loadMoneyAmount";
        Condition condition;
        switch (account) {
            case "1":
                // An amount of 3000000 matches code 2 only, while 12000000 matches code 4 only.
                condition = new Condition(loadMoneyAmount, ConditionTypeEnum.LESS_EQUAL, "2000000");
                conditionList.add(condition);
                break;
            // Both bounds are inclusive, so an amount of exactly 2000000 matches code 1 and code 2;
            // this code adds two conditions, a lower and an upper bound.
            case "2":
                // Code 2 adds a lower and an upper bound as two separate conditions.
                condition = new Condition(loadMoneyAmount, ConditionTypeEnum.GRATE_EQUAL, "2000000");
                conditionList.add(condition);
                condition = new Condition(loadMoneyAmount, ConditionTypeEnum.LESS_EQUAL, "5000000");
                conditionList.add(condition);
                break;
            case "3":
                condition = new Condition(loadMoneyAmount, ConditionTypeEnum.GRATE_EQUAL, "5000000");
                conditionList.add(condition);
                condition = new Condition(loadMoneyAmount, ConditionTypeEnum.LESS_EQUAL, "10000000");
                conditionList.add(condition);
                break;
            case "4":
                condition = new Condition(loadMoneyAmount, ConditionTypeEnum.GRATE_EQUAL, "10000000");
                conditionList.add(condition);
                break;
        }
    }

    //融资进度条件;1:50%以下  2:50%-80% 3:80%以上
    private void buildProgressCondition(List<Condition> conditionList, String progress) {
        if (isNull(progress)) return;
        final String loadMoneyProgress = "loadMoneyProgress";
        Condition condition;
        switch (progress) {
            case "1":
                // Progress is compared as a fraction, not a percent, so 65% is stored as 0.65 and
                // matches code 2.
                condition = new Condition(loadMoneyProgress, ConditionTypeEnum.LESS_EQUAL, "0.50");
                conditionList.add(condition);
                break;
            // Bounds are inclusive, so a progress of exactly 0.50 matches code 1 and code 2, and
            // exactly 0.80 matches codes 2 and 3.
            case "2":
                condition = new Condition(loadMoneyProgress, ConditionTypeEnum.GRATE_EQUAL, "0.50");
                conditionList.add(condition);
                condition = new Condition(loadMoneyProgress, ConditionTypeEnum.LESS_EQUAL, "0.80");
                conditionList.add(condition);
                break;
            case "3":
                condition = new Condition(loadMoneyProgress, ConditionTypeEnum.GRATE_EQUAL, "0.80");
                conditionList.add(condition);
                break;
        }
    }

    //还款日期条件;1:60天以下  2:60-180天 3:180天-360天 4:360天以上
    private void buildLendDeadLineCondition(List<Condition> conditionList, String lendDeadline) {
        if (isNull(lendDeadline)) return;
        //计算还款日期和起息日期的差(放款日期lendMoneyDate, 起息日期lendStartDate)
        final String diffDate = "DATEDIFF(lendMoneyDate,lendStartDate)";
        Condition condition;
        switch (lendDeadline) {
            case "1":
                condition = new Condition(diffDate, ConditionTypeEnum.LESS_EQUAL, "60");
                conditionList.add(condition);
                break;
            case "2":
                // All bounds are inclusive, so a gap of exactly 60 days matches codes 1 and 2, and
                // exactly 180 matches codes 2 and 3. A gap of 74 days matches code 2 only.
                condition = new Condition(diffDate, ConditionTypeEnum.GRATE_EQUAL, "60");
                conditionList.add(condition);
                condition = new Condition(diffDate, ConditionTypeEnum.LESS_EQUAL, "180");
                conditionList.add(condition);
                break;
            case "3":
                condition = new Condition(diffDate, ConditionTypeEnum.GRATE_EQUAL, "180");
                conditionList.add(condition);
                condition = new Condition(diffDate, ConditionTypeEnum.LESS_EQUAL, "360");
                conditionList.add(condition);
                break;
            case "4":
                condition = new Condition(diffDate, ConditionTypeEnum.GRATE_EQUAL, "360");
                conditionList.add(condition);
                break;
        }
    }

    //年化利率条件;1:10%以下  2:10%-15% 3:15%-20%
    private void buildAprCondition(List<Condition> conditionList, String apr) {
        // Codes other than 1 to 3 add no filter; there is no code for rates above 0.20.
        if (isNull(apr)) return;

        final String rateField = "annualizedReturnRate";
        Condition condition;
        switch (apr) {
            case "1":
                // Rates are compared as fractions, so 0.12 matches code 2, and exactly 0.10
                // matches codes 1 and 2.
                condition = new Condition(rateField, ConditionTypeEnum.LESS_EQUAL, "0.10");
                conditionList.add(condition);
                break;
            case "2":
                condition = new Condition(rateField, ConditionTypeEnum.GRATE_EQUAL, "0.10");
                conditionList.add(condition);
                condition = new Condition(rateField, ConditionTypeEnum.LESS_EQUAL, "0.15");
                conditionList.add(condition);
                break;
            case "3":
                condition = new Condition(rateField, ConditionTypeEnum.GRATE_EQUAL, "0.15");
                conditionList.add(condition);
                condition = new Condition(rateField, ConditionTypeEnum.LESS_EQUAL, "0.20");
                conditionList.add(condition);
                break;
        }
    }

    //构造排序
    private List<Order> buildOrder(Map<String, String> parameters) {
        List<Order> orderList = new ArrayList<Order>();

        //排序条件;1:apr_([up|down])年化利率(升降)2:account_([up|down])融资金额3:progress_([up|down])融资进度4:lendDeadline([up|down])还款日期5:lendCycle_([up|down])还款周期
        String orderby = parameters.get("orderby");
        // Without orderby, newest-created projects come first and nothing else is sorted.
        if (isNull(orderby)) {
            Order order = new Order("createTime", OrderEnum.DESC);
            orderList.add(order);
            return orderList;
        }

        Order order;
        // An unrecognised orderby value adds no primary key, which leaves only the createTime
        // fallback added after the switch.
        switch (orderby) {
            case "apr_up":
                order = new Order("annualizedReturnRate", OrderEnum.ASC);
                orderList.add(order);
                break;
            case "apr_down":
                order = new Order("annualizedReturnRate", OrderEnum.DESC);
                orderList.add(order);
                break;
            case "account_up":
                order = new Order("loadMoneyAmount", OrderEnum.ASC);
                orderList.add(order);
                break;
            case "account_down":
                order = new Order("loadMoneyAmount", OrderEnum.DESC);
                orderList.add(order);
                break;
            case "progress_up":
                order = new Order("loadMoneyProgress", OrderEnum.ASC);
                orderList.add(order);
                break;
            case "progress_down":
                order = new Order("loadMoneyProgress", OrderEnum.DESC);
                orderList.add(order);
                break;
            case "lendDeadline_up":
                // The lendDeadline options sort by the lending date itself, while the lendCycle
                // options sort by the day gap.
                order = new Order("lendMoneyDate", OrderEnum.ASC);
                orderList.add(order);
                break;
            case "lendDeadline_down":
                order = new Order("lendMoneyDate", OrderEnum.DESC);
                orderList.add(order);
                break;
            case "lendCycle_up":
                // Sorting uses the same DATEDIFF day expression as the lendDeadline filter, so
                // lendCycle_up lists the shortest lending spans first.
                order = new Order("DATEDIFF(lendMoneyDate,lendStartDate)", OrderEnum.ASC);
                orderList.add(order);
                break;
            case "lendCycle_down":
                order = new Order("DATEDIFF(lendMoneyDate,lendStartDate)", OrderEnum.DESC);
                orderList.add(order);
                break;
        }
        
        // createTime DESC is appended after any chosen key, so equal rates, amounts or dates are
        // listed newest first.
        order = new Order("createTime", OrderEnum.DESC);
        orderList.add(order);
        return orderList;
    }

    /**
     * 判断对象是否为非空
     *
     * @param obj Object obj
     * @return boolean
     */
    public boolean isNotNull(Object obj) {
        return (null != obj);
    }

    /**
     * 判断对象是否为空
     *
     * @param obj Object obj
     * @return boolean
     */
    public boolean isNull(Object obj) {
        // Only null counts as empty here, so an empty string still reaches the switch statements
        // and matches no case.
        return (null == obj);
    }

    //计算两个时间内的月份(按自然月计)
    private long takeDiffMonthNum(String day1, String day2) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The parse calls only check the format, and their Date results are discarded.
        // SimpleDateFormat accepts trailing text after the date, so "2024-01-15 10:00:00" passes.
        try {
            df.parse(day1);
            df.parse(day2);
        } catch (ParseException e) {
            throw new RollBackException("操作失败");
        }
        // Whole calendar months: 2024-01-15 to 2025-01-15 gives 12, and to 2024-02-14 gives 0.
        // A lendMoneyDate earlier than lendStartDate gives a negative count.
        return ChronoUnit.MONTHS.between(LocalDate.parse(day2.substring(0, 10)), LocalDate.parse(day1.substring(0, 10)));
    }
}
