/*
 * Serves the inquireMortgageById request. It reads mortgageId from the simple parameter map and
 * loads that one mortgage by primary key. It then loads every mortgage document whose mortgageId
 * equals the loaded mortgage's id. The mortgage's fields and a JSON array of those documents are
 * returned as one string map. execute drives the flow, buildMortgageDocCondition builds the single
 * equality filter, and buildRstMap merges the two results. Every input and output passes through
 * the shared ApplicationContext.CTX, and the map data is set on it before success() is called.
 */
package com.privania.investment.mortgage;

import com.privania.entity.Mortgage;
import com.privania.entity.MortgageDocument;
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
import com.framework.utils.ConverterUtils;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Declares the act name, AES for both request and response, a required login and a JSON map
 * response. validateParameters gives a field type for each input and returned field, and
 * importantParameters lists session, encryptType and mortgageId.
 */
@ServiceConfig(act = "inquireMortgageById", description = "查询抵押详细内容", importantParameters = { "session", "encryptType",
        "mortgageId" }, requestEncrypt = CryptEnum.AES, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_JSON, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
        "mortgageId", "mortgageContent", "projectId", "guarantorId", "guarantorName", "mortgageAmount",
        "mortgageStartDateTime", "mortgageEndDateTime", "createTime" }, validateParameters = {
        @Field(fieldName = "mortgageId", description = "\u00e6\u0160\u00b5\u00e6\u0160\u00bcid", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "mortgageContent", description = "\u00e6\u0160\u00b5\u00e6\u0160\u00bc\u00e5\u2020\u2026\u00e5\u00ae\u00b9", fieldType = FieldTypeEnum.CHAR128),
        @Field(fieldName = "projectId", description = "\u00e9\u00a1\u00b9\u00e7\u203a\u00aeid", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "guarantorId", description = "\u00e6\u2039\u2026\u00e4\u00bf\u009d\u00e5\u2026\u00ac\u00e5\u008f\u00b8id", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "guarantorName", description = "\u00e6\u2039\u2026\u00e4\u00bf\u009d\u00e5\u2026\u00ac\u00e5\u008f\u00b8\u00e7\u0161\u201e\u00e5\u0090\u008d\u00e7\u00a7\u00b0", fieldType = FieldTypeEnum.CHAR36),
        @Field(fieldName = "mortgageAmount", description = "\u00e6\u0160\u00b5\u00e6\u0160\u00bc\u00e9\u2021\u2018\u00e9\u00a2\u009d", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "mortgageStartDateTime", description = "\u00e6\u0160\u00b5\u00e6\u0160\u00bc\u00e5\u00bc\u20ac\u00e5\u00a7\u2039\u00e6\u2014\u00b6\u00e9\u2014\u00b4", fieldType = FieldTypeEnum.DATETIME),
        @Field(fieldName = "mortgageEndDateTime", description = "\u00e6\u0160\u00b5\u00e6\u0160\u00bc\u00e7\u0161\u201e\u00e7\u00bb\u201c\u00e6\u009d\u0178\u00e6\u2014\u00b6\u00e9\u2014\u00b4", fieldType = FieldTypeEnum.DATETIME),
        @Field(fieldName = "createTime", description = "\u00e5\u02c6\u203a\u00e5\u00bb\u00ba\u00e6\u2014\u00b6\u00e9\u2014\u00b4", fieldType = FieldTypeEnum.DATETIME),
        @Field(fieldName = "session", description = "session类型", fieldType = FieldTypeEnum.CHAR1024),
        @Field(fieldName = "encryptType", description = "加密类型", fieldType = FieldTypeEnum.TYINT) })
public class InquireMortgageByIdService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(InquireMortgageByIdService.class);

    @Override
    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();
        // The parameters are copied so that removing session changes only the logged text, not the
        // map the rest of execute reads.
        if (logger.isDebugEnabled()) {
            // 日志中不输出session信息
            Map<String, String> logParameters = new HashMap<String, String>(parameters);
            logParameters.remove("session");
            logger.debug("parameters={}", logParameters);
        }
        // The key holds a single field. If mortgageId is absent, String.valueOf turns the null
        // lookup into the text "null", and that text becomes the key value.
        PrimaryKey primaryKey = new PrimaryKey();
        String mortgageId = parameters.get("mortgageId");
        primaryKey.putKeyField("mortgageId", String.valueOf(mortgageId));
        EntityDao<Mortgage> entityDAO = applicationContext.getEntityDAO("mortgage");
        // Only a null result is treated as a failed lookup. The RollBackException ends the request
        // with the generic failure message before anything is set on the context.
        Mortgage entity = entityDAO.inqurieByKey(primaryKey);
        if (null == entity) {
            throw new RollBackException("操作失败");
        }
        // 查询抵押附件
        EntityDao<MortgageDocument> mortgageDocDAO = applicationContext.getEntityDAO("mortgageDocument");
        // Documents are filtered by the id read back from the loaded entity, so the filter always
        // refers to a mortgage that exists.
        List<Condition> mortgageIdCndtList = buildMortgageDocCondition(entity);
        // No check follows this query, so a mortgage with no documents still reaches buildRstMap.
        List<MortgageDocument> mortgageDocList = mortgageDocDAO.inquireByCondition(mortgageIdCndtList);
        // 构造返回
        Map<String, String> rstMap = buildRstMap(entity, mortgageDocList);
        // The combined map is handed to the context before success() marks the call as successful.
        applicationContext.setMapData(rstMap);
        applicationContext.success();
    }

    // Builds a one-element condition list, mortgageId EQUAL the entity's id. String.valueOf turns
    // a numeric id such as 42 into "42". The list is sized 1 because exactly one condition is ever
    // added.
    private List<Condition> buildMortgageDocCondition(Mortgage entity) {
        Condition mortgageIdCndt = new Condition("mortgageId", ConditionTypeEnum.EQUAL, String.valueOf(entity.getMortgageId()));
        List<Condition> mortgageIdCndtList = new ArrayList<>(1);
        mortgageIdCndtList.add(mortgageIdCndt);
        return mortgageIdCndtList;
    }

    // Starts from the entity's own field map and adds one key, mortgageDocumentList. Its value is
    // the document list converted to a list of maps and then to a single JSON array string,
    // because the result map holds only strings.
    private Map<String, String> buildRstMap(Mortgage entity, List<MortgageDocument> mortgageDocList) {
        Map<String, String> rstMap = entity.toMap();
        rstMap.put("mortgageDocumentList", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(mortgageDocList)));
        return rstMap;
    }

}
