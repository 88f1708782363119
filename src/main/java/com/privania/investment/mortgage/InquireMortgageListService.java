/*
 * Serves the inquireMortgageList request. It turns the optional projectId and guarantorId
 * parameters into equality filters and returns the mortgages the DAO finds for them as an entity
 * list. execute logs the parameters without the session, asks buildCondition for the filters and
 * queries the mortgage DAO. It then puts the list on ApplicationContext.CTX before calling
 * success().
 */
package com.privania.investment.mortgage;

import com.privania.entity.Mortgage;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * projectId and guarantorId are listed in minorParameters, and buildCondition handles either one
 * being absent. Only session and encryptType are important parameters.
 */
@ServiceConfig(act = "inquireMortgageList", description = "查询抵押列表", importantParameters = { "session", "encryptType" }, requestEncrypt = CryptEnum.AES, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.ENTITY_LIST_JSON, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
        "mortgageId", "mortgageContent", "projectId", "guarantorId", "guarantorName", "mortgageAmount",
        "mortgageStartDateTime", "mortgageEndDateTime", "createTime" }, validateParameters = {
        @Field(fieldName = "session", description = "session信息", fieldType = FieldTypeEnum.CHAR1024),
        @Field(fieldName = "encryptType", description = "加密类型", fieldType = FieldTypeEnum.TYINT),
        @Field(fieldName = "projectId", description = "项目id", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "guarantorId", description = "担保公司id", fieldType = FieldTypeEnum.BIG_INT) }, minorParameters = {
        "projectId", "guarantorId" })
public class InquireMortgageListService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(InquireMortgageListService.class);

    @Override
    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();
        // The copy keeps the session removal out of the map that buildCondition reads afterwards.
        if (logger.isDebugEnabled()) {
            // 日志中不输出session信息
            Map<String, String> logParameters = new HashMap<String, String>(parameters);
            logParameters.remove("session");
            logger.debug("parameters={}", logParameters);
        }
        EntityDao<Mortgage> entityDAO = applicationContext.getEntityDAO("mortgage");
        List<Condition> conditionList = buildCondition(parameters);
        // The condition list is passed even when it is empty, which happens when the request
        // carries neither filter.
        List<Mortgage> entityList = entityDAO.inquireByCondition(conditionList);
        // Only a null list fails the request. An empty list is set on the context and reported as
        // success.
        if (null == entityList) {
            throw new RollBackException("操作失败");
        }
        applicationContext.setEntityList(entityList);
        applicationContext.success();
    }

    // Adds one EQUAL condition for each filter key present, projectId first and then guarantorId,
    // so the result has zero, one or two entries. For example, {projectId=7} gives [projectId =
    // "7"]. Presence is tested with containsKey, so a key mapped to an empty string still yields a
    // condition. Values are passed as the raw parameter strings.
    private List<Condition> buildCondition(Map<String, String> parameters) {
        List<Condition> conditionList = new ArrayList<>(2);
        if (parameters.containsKey("projectId")) {
            Condition prjIdCndt = new Condition("projectId", ConditionTypeEnum.EQUAL, parameters.get("projectId"));
            conditionList.add(prjIdCndt);
        }
        if (parameters.containsKey("guarantorId")) {
            Condition gIdCndt = new Condition("guarantorId", ConditionTypeEnum.EQUAL, parameters.get("guarantorId"));
            conditionList.add(gIdCndt);
        }
        return conditionList;
    }
}
