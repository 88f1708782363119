/*
 * Returns the most recent investment records from both the project and claims relation tables,
 * newest first, optionally capped by the "total" parameter. execute gets the SQL from takeSQL,
 * which appends a limit clause to the static base query, and runs it through
 * takeNewInvestmentList. It then looks up the user for each row and stores a masked name built by
 * strToDim. The list is returned as a JSON array under "newInvestmentList". A null query result or
 * a row whose user cannot be found throws RollBackException and ends the request.
 */
package com.privania.investment.newrecord;

import com.privania.entity.ProjectUserRelation;
import com.privania.entity.User;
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
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 投资记录列表
 */
@ServiceConfig(act = "inquireNewRecordList",
        importantParameters = {"encryptType"},
        minorParameters = {"total"},
        requestEncrypt = CryptEnum.SIGN,
        parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
        responseEncrypt = CryptEnum.PLAIN,
        responseType = ResponseTypeEnum.MAP_DATA_JSON,
        terminalType = TerminalTypeEnum.WEB,
        requireLogin = LoginEnum.NOT_REQUIRE,
        returnParameters = {"newInvestmentList"},
        description = "查询最新投资记录列表",
        validateParameters = {
                @Field(fieldName = "total", fieldType = FieldTypeEnum.BIG_INT, description = "查询记录条数"),
                @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session类型"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")
        }
)
public class InquireNewRecordListService implements Service {

    private Logger logger = LogFactory.getInstance().getLogger(InquireNewRecordListService.class);

    @Override
    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();

        if (logger.isDebugEnabled()) {
            // 日志中不输出session信息
            Map<String, String> logParameters = new HashMap<String, String>(parameters);
            // The session entry is removed from a copy, so the parameter map that execute reads
            // afterwards keeps its session value.
            logParameters.remove("session");
            logger.debug("parameters={}", logParameters);
        }

        //查询最新投资记录列表
        List<Map<String, String>> newInvestmentList = takeNewInvestmentList(applicationContext, parameters);
        // Only a null result is an error; an empty list skips the loop and returns an empty JSON
        // array.
        if (null == newInvestmentList) throw new RollBackException("操作失败");

        //脱敏操作
        EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
        for (Map<String, String> newInvestmentMap : newInvestmentList) {
            String userId = newInvestmentMap.get("userId");

            PrimaryKey pk = new PrimaryKey();
            pk.putKeyField("userId", userId);
            // Each row costs one primary-key lookup, and a single row with an unknown userId
            // aborts the whole response.
            User user = userDAO.inqurieByKey(pk);
            if (null == user) throw new RollBackException("操作失败");

            String userName = user.getUserName();
            // An empty or null user name falls back to the token, so a masked value is still
            // shown.
            if (null == userName || "".equals(userName)) userName = user.getToken();
            newInvestmentMap.put("userName", strToDim(userName));
        }

        //返回数据
        Map<String, String> rstMap = new HashMap<String, String>(2, 1.0f);
        // The list of maps is serialised into one JSON string because the response map holds only
        // string values.
        rstMap.put("newInvestmentList", JsonUtils.mapListToJsonArray(newInvestmentList));
        applicationContext.setMapData(rstMap);
        applicationContext.success();
    }

    //姓名脱敏工具方法
    private String strToDim(String str) {
        // Null becomes an empty string; an empty input also returns empty, because there are no
        // characters to fill.
        if (null == str) return "";

        char[] c = str.toCharArray();
        // Up to three characters are masked entirely, so "abc" becomes "***". Longer strings keep
        // the first and last character, so "abcd" becomes "a**d". Masking works per UTF-16 char.
        if (c.length <= 3) Arrays.fill(c, '*');
        else Arrays.fill(c, 1, c.length - 1, '*');

        return new String(c);
    }

    //查询最新投资记录列表
    private List<Map<String, String>> takeNewInvestmentList(ApplicationContext applicationContext, Map<String, String> parameters) {
        EntityDao<ProjectUserRelation> entityDAO = applicationContext.getEntityDAO("projectUserRelation");
        Map<String, String> pMap = new HashMap<String, String>(2, 1.0f);
        pMap.put("claimsUserRelationId", "-1");
        pMap.put("projectUserRelationId", "-1");
        // No positional values are bound, because the generated SQL has no placeholders; the only
        // variable part is the digit-checked limit.
        return entityDAO.executeQueryBySql(new String[]{"projectuserrelation", "claimsuserrelation"}, takeSQL(parameters), new String[0], pMap);
    }

    //获取sql
    private String takeSQL(Map<String, String> parameters) {
        // The base SQL ends with a space, so the appended "limit" clause joins it as valid text.
        StringBuilder sql = new StringBuilder(NEW_INVESTMENT_RECORD_SQL);
        String total = parameters.get("total");
        //只拼接纯数字的条数,防止SQL注入
        if (null != total && total.matches("\\d+")) sql.append("limit " + total);
        return sql.toString();
    }

    //获取最新投资记录列表sql语句
    private static final String NEW_INVESTMENT_RECORD_SQL = takeNewInvestmentRecordSQL();


    // Runs once, when the class initialises the static SQL field. UNION ALL keeps rows from both
    // tables even when they are identical, and the outer ORDER BY sorts the combined set.
    private static String takeNewInvestmentRecordSQL() {
        //合并项目投资记录表和债权投资记录表,按照创建时间倒序排;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT userId, investmentAmount ,createTime FROM ");
        sql.append("( ");
        sql.append("SELECT userId, investmentAmount ,createTime FROM projectuserrelation ");
        sql.append("UNION ALL ");
        // Claims columns are aliased to userId and investmentAmount, so the two SELECTs line up
        // column for column and the rows read the same keys.
        sql.append("SELECT subscribeUserId userId, claimsAmount investmentAmount ,createTime FROM claimsuserrelation ");
        sql.append(") tempTable ");
        sql.append("ORDER BY createTime DESC ");

        return sql.toString();
    }

}
