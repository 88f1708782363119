/*
 * Lists guarantor documents for logged-in web callers, either all of them or only those of one
 * guarantorId. execute reads the request parameters from the shared ApplicationContext and has
 * buildCondition turn an optional guarantorId into an EQUAL condition. It then queries through the
 * guarantorDocument EntityDao and places the whole result list in the context before reporting
 * success. Without guarantorId the condition list is empty and no filter is applied.
 */
package com.privania.investment.guarantor.document;

import com.privania.entity.GuarantorDocument;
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
 * <code>InquireGuarantorDocumentListService</code>
 * 
 * 描述：查询担保机构附件列表
 * 
 */
@ServiceConfig(act = "inquireGuarantorDocumentList", 
importantParameters = {"session", 
		               "encryptType"
		              },
minorParameters     = {"guarantorId"},
requestEncrypt      = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt     = CryptEnum.AES,
responseType        = ResponseTypeEnum.ENTITY_LIST_JSON,
terminalType        = TerminalTypeEnum.WEB,
requireLogin        = LoginEnum.REQUIRE,
returnParameters    = {"guarantorDocumentId","guarantorId","guarantorDocumentName","guarantorDocumenType","guarantorDocumentURL","createTime"},
description         = "查询担保机构附件列表",
validateParameters  = {
		@com.framework.annotation.Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@com.framework.annotation.Field(fieldName = "guarantorId", fieldType = FieldTypeEnum.BIG_INT, description = "担保公司id"),
		@com.framework.annotation.Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")})
public class InquireGuarantorDocumentListService implements Service {
	
	// Logger for this service, used only for the debug dump of request parameters without the
	// session value.
	private Logger logger = LogFactory.getInstance().getLogger(InquireGuarantorDocumentListService.class);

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
		EntityDao<GuarantorDocument> entityDAO = applicationContext.getEntityDAO("guarantorDocument");
		List<Condition> conditionList = buildCondition(parameters);
		
	    // A null result ends the call with RollBackException; an empty list is set as is and still
	    // reported as success.
	    List<GuarantorDocument> entityList =  entityDAO.inquireByCondition(conditionList);
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		
		applicationContext.setEntityList(entityList);
		applicationContext.success();
	}
	
	// Only key presence is checked, and the value goes into an EQUAL condition exactly as received
	// with no wildcard, so guarantorId "7" yields the single condition guarantorId = "7". Without
	// the key the list stays empty and every document is returned.
	private List<Condition> buildCondition(Map<String,String> parameters) {
		 List<Condition> conditionList = new ArrayList<Condition>(1);
		 if (parameters.containsKey("guarantorId")) {
		    Condition condt = new Condition("guarantorId",  ConditionTypeEnum.EQUAL,  parameters.get("guarantorId"));
		    conditionList.add(condt);
		 }
		 return conditionList;
	}

}
