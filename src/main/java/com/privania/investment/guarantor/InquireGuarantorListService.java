/*
 * Lists guarantors for logged-in web callers, optionally narrowed by a partial name match. execute
 * reads the request parameters from the shared ApplicationContext and has buildCondition turn an
 * optional guarantorName into a LIKE condition. It then runs the query through the guarantor
 * EntityDao and places the whole result list in the context before reporting success. Without
 * guarantorName the condition list is empty and the query carries no filter.
 */
package com.privania.investment.guarantor;

import com.privania.entity.Guarantor;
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
 * 
 * <code>InquireGuarantorListService</code>
 * 
 * 描述：查询担保机构列表
 * 
 */
@ServiceConfig(act = "inquireGuarantorList", 
importantParameters = {"session", 
		               "encryptType"
		              },
minorParameters     = {"guarantorName"},
requestEncrypt      = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt     = CryptEnum.AES,
responseType        = ResponseTypeEnum.ENTITY_LIST_JSON,
terminalType        = TerminalTypeEnum.WEB,
requireLogin        = LoginEnum.REQUIRE,
returnParameters    = {"guarantorId","guarantorName","guarantorDesc","guarantorAgreenment","guarantorAdvice","createTime"},
description         = "查询担保机构列表",
validateParameters  = {
		@com.framework.annotation.Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@com.framework.annotation.Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
		@com.framework.annotation.Field(fieldName = "guarantorName", fieldType = FieldTypeEnum.CHAR36, description = "担保机构名称")})
public class InquireGuarantorListService implements Service {
	
	// Logger for this service, used only for the debug dump of request parameters without the
	// session value.
	private Logger logger = LogFactory.getInstance().getLogger(InquireGuarantorListService.class);

	@Override
	@SuppressWarnings("unchecked")
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		EntityDao<Guarantor> entityDAO = applicationContext.getEntityDAO("guarantor");
		List<Condition> conditionList = buildCondition(parameters);
		
	    // A null result ends the call with RollBackException; an empty list is not treated
	    // specially and goes out as a successful empty result.
	    List<Guarantor> entityList = entityDAO.inquireByCondition(conditionList);
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		applicationContext.setEntityList(entityList);
		applicationContext.success();
	}
	
	// Only key presence is checked, so any value sent for guarantorName adds the condition, and
	// the list holds at most one entry. The name is wrapped in % on both sides to match anywhere
	// in the stored name: guarantorName "Trust" becomes "%Trust%".
	private List<Condition> buildCondition(Map<String,String> parameters) {
		 List<Condition> conditionList = new ArrayList<Condition>(1);
		 if (parameters.containsKey("guarantorName")) {
		    Condition guarantorNameCndt = new Condition("guarantorName",  ConditionTypeEnum.LIKE,  "%"+parameters.get("guarantorName")+"%");
		    conditionList.add(guarantorNameCndt);
		 }
		 return conditionList;
	}

}
