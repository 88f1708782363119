/*
 * Lists every project-user relation of the logged-in user, each enriched with that project's
 * interest payments and project details. execute queries the relations by the session's user id.
 * For each relation it fetches interest flows matching user, project and interestType 1, oldest
 * createTime first, and rewrites their month from yyyyMMdd to yyyy-MM-dd. It sums the amounts and
 * looks up the project for its name and lend date. A relation whose project is missing aborts the
 * whole request, and otherwise the rows go back under projectUserRelationList.
 */
package com.privania.investment.project.userrelation;

import com.privania.entity.InterestFlow;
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
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 查询用户直投信息列表
 *
 */
@ServiceConfig(act = "inquireProjectUserRelationList",
        importantParameters = {"session", "encryptType"},
        requestEncrypt = CryptEnum.AES,
        parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
        responseEncrypt = CryptEnum.AES,
        responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON,
        terminalType = TerminalTypeEnum.WEB,
        requireLogin = LoginEnum.REQUIRE,
        returnParameters = {"projectUserRelationId", "projectId", "userId", "investmentAmount", "preInverstmentAmount", "investmentStatus", "claimsAmount", "agreementURL", "createTime", "totalInterestFlow", "interestFlowList", "projectName", "lendMoneyDate"},
        description = "查询用户直投信息列表",
        validateParameters = {
                @Field(fieldName = "session",
                        fieldType = FieldTypeEnum.CHAR1024,
                        description = "session信息"),
                @Field(fieldName = "encryptType",
                        fieldType = FieldTypeEnum.TYINT,
                        description = "加密类型")})
public class InquireProjectUserRelationListService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(
            InquireProjectUserRelationListService.class);

    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();

        if (logger.isDebugEnabled()) {
            // 日志中不输出session信息
            Map<String, String> logParameters = new HashMap<String, String>(parameters);
            logParameters.remove("session");
            logger.debug("parameters={}", logParameters);
        }
        EntityDao<ProjectUserRelation> entityDAO = applicationContext.getEntityDAO("projectUserRelation");
        // The user id comes from the login context, not from request parameters, so the query only
        // ever covers the logged-in user's own relations.
        long userId = applicationContext.getUserId();
        List<Condition> conditionList = new ArrayList<Condition>(1);
        Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, String.valueOf(userId));
        conditionList.add(condition);
        List<ProjectUserRelation> entityList = entityDAO.inquireByCondition(conditionList);

        // Only a null result is treated as a failure; an empty list passes and yields an empty
        // projectUserRelationList.
        if (null == entityList) {
            throw new RollBackException("操作失败");
        }
        List<Map<String, String>> rstList = new ArrayList<Map<String, String>>();
        EntityDao<InterestFlow> interestFlowDAO = applicationContext.getEntityDAO("interestFlow");
        EntityDao<Project> projectDAO = applicationContext.getEntityDAO("project");
        for (ProjectUserRelation prjUserRelat : entityList) {
            Map<String, String> prjUserRelatMap = prjUserRelat.toMap();
            List<Condition> interestFlowConditionList = buildInterestFlowCondition(String.valueOf(userId), prjUserRelat.getProjectId());
            List<Order> interestFlowOrderList = buildInterestFlowOrder(String.valueOf(userId), prjUserRelat.getProjectId());
            // Each relation triggers its own flow query and its own project lookup, so N relations
            // cost 2N queries after the first.
            List<InterestFlow> interestFlowList = interestFlowDAO.inquireByCondition(interestFlowConditionList, interestFlowOrderList);
            List<Map<String, String>> interestFlowMapList = new ArrayList<Map<String, String>>();
            for (InterestFlow interestFlow : interestFlowList) {
                Map<String, String> interestFlowMap = interestFlow.toMap();
                // The stored month is turned into text and re-rendered as yyyy-MM-dd, replacing
                // the value toMap put there.
                interestFlowMap.put("interestMonth", format(interestFlow.getInterestMonth() + ""));
                // String.valueOf on the double replaces toMap's value and has no fixed decimals,
                // e.g. 12.5 → "12.5".
                interestFlowMap.put("interestAmount", String.valueOf(interestFlow.getInterestAmount()));
                interestFlowMapList.add(interestFlowMap);
            }
            prjUserRelatMap.put("interestFlowList", JsonUtils.mapListToJsonArray(interestFlowMapList));
            double total = 0;
            for (InterestFlow interestFlow : interestFlowList) {
                total += interestFlow.getInterestAmount();
            }
            // The total is a plain double sum rendered with String.valueOf, giving "0.0" when the
            // relation has no flows.
            prjUserRelatMap.put("totalInterestFlow", String.valueOf(total));

            PrimaryKey pk = new PrimaryKey();
            pk.putKeyField("projectId", String.valueOf(prjUserRelat.getProjectId()));
            Project prj = projectDAO.inqurieByKey(pk);
            // The exception discards every row built so far, so one dangling projectId fails the
            // whole listing.
            if (null == prj) {
                throw new RollBackException("项目不存在");
            }
            prjUserRelatMap.put("projectName", prj.getProjectName());
            prjUserRelatMap.put("lendMoneyDate", format(prj.getLendMoneyDate()));
            rstList.add(prjUserRelatMap);
        }

        Map rstMap = new HashMap();
        rstMap.put("projectUserRelationList", rstList);
        // The rows are wrapped under one key and set as list-of-maps data, which fits the
        // MAP_DATA_LIST_JSON response type in the annotation.
        applicationContext.setListMapData(rstMap);
        applicationContext.success();
    }

    private String format(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    // Parses the text with yyyyMMdd and re-formats it as yyyy-MM-dd; d keeps its initial value
    // when parsing fails.
    private String format(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String d = "";
        try {
            Date date1 = sdf.parse(date);
            d = sdf1.format(date1);
        } catch (ParseException e) {
            new RollBackException("数据错误");
        }
        return d;
    }

    /**
     * 派息明细排序
     *
     * @param userId
     * @param projectId
     * @return
     */
    private List<Order> buildInterestFlowOrder(String userId, long projectId) {
        // A single ascending createTime order puts each relation's interest flows oldest first.
        List<Order> orderList = new ArrayList<Order>(3);
        Order order = new Order("createTime", OrderEnum.ASC);
        orderList.add(order);
        return orderList;
    }

    /**
     * 查询派息明细
     *
     * @param userId
     * @param projectId
     * @return
     */
    private List<Condition> buildInterestFlowCondition(String userId, long projectId) {
        // The DAO receives three equality conditions on userId, projectId and interestType, which
        // is fixed to 1.
        List<Condition> conditionList = new ArrayList<Condition>(3);

        Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
        conditionList.add(condition);

        condition = new Condition("projectId", ConditionTypeEnum.EQUAL, String.valueOf(projectId));
        conditionList.add(condition);

        condition = new Condition("interestType", ConditionTypeEnum.EQUAL, String.valueOf(1));
        conditionList.add(condition);

        return conditionList;
    }

}
