/*
 * Returns one page of guarantor documents, optionally limited to one guarantorId. execute parses
 * pageNo and pageCount from the request and builds an optional EQUAL condition on guarantorId. It
 * asks the guarantorDocument EntityDao for a PageModel, then writes its row list, total count and
 * total page count into the shared ApplicationContext. An empty page is reported through noData
 * instead of success, and a null data list ends the call with a RollBackException.
 */
package com.privania.investment.guarantor.document;

import com.privania.entity.GuarantorDocument;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.PageModel;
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
 * <code>InquirePageGuarantorDocumentListService</code>
 * 
 * 描述：分页查询担保机构附件列表
 * 
 */
@ServiceConfig(act = "inquirePageGuarantorDocumentList", 
importantParameters = {"session", 
		               "pageCount",
		               "pageNo",
		               "encryptType"
		              },
minorParameters     = {"guarantorId"},
requestEncrypt      = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt     = CryptEnum.AES,
responseType        = ResponseTypeEnum.ENTITY_LIST_JSON_PAGE,
terminalType        = TerminalTypeEnum.WEB,
requireLogin        = LoginEnum.REQUIRE,
returnParameters    = {"guarantorDocumentId","guarantorId","guarantorDocumentName","guarantorDocumenType","guarantorDocumentURL","createTime"},
description         = "分页查询担保机构附件列表",
validateParameters  = {
	    @Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"),
	    @Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
		@com.framework.annotation.Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@com.framework.annotation.Field(fieldName = "guarantorId", fieldType = FieldTypeEnum.BIG_INT, description = "担保公司id"),
		@com.framework.annotation.Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")})
public class InquirePageGuarantorDocumentListService implements Service {
	
	// Logger for this service, used only for the debug dump of request parameters without the
	// session value.
	private Logger logger = LogFactory.getInstance().getLogger(InquirePageGuarantorDocumentListService.class);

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
		// Both paging values arrive as strings and are parsed below with Integer.parseInt, which
		// throws NumberFormatException for text that is not a whole number.
		String pageCount = parameters.get("pageCount");
		String pageNo = parameters.get("pageNo");
		EntityDao<GuarantorDocument> entityDAO = applicationContext.getEntityDAO("guarantorDocument");
		List<Condition> conditionList = buildCondition(parameters);
		
		// Argument order matters: pageNo is passed first and pageCount second, so pageNo "1" and
		// pageCount "10" become inquirePageByCondition(conditionList, 1, 10).
		PageModel entityPageModel = entityDAO.inquirePageByCondition(conditionList, Integer.parseInt(pageNo), Integer.parseInt(pageCount));
		List<GuarantorDocument> entityList = entityPageModel.getDataList();
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		// An empty page calls noData and returns before the list, count and page total are set,
		// and without calling success.
		if (entityList.isEmpty()) {
            applicationContext.noData();
            return;
        }
		
		applicationContext.setEntityList(entityList);
		// Count and page total are read from the PageModel, not from entityList.size().
		applicationContext.setCount(entityPageModel.getTotalCount());
		applicationContext.setTotalPage(entityPageModel.getTotalPage());
		
		applicationContext.success();
	}
	
	// Adds an EQUAL condition on guarantorId with the value exactly as received when that key is
	// present; otherwise the list is empty and the page query covers all documents.
	private List<Condition> buildCondition(Map<String,String> parameters) {
		 List<Condition> conditionList = new ArrayList<Condition>(1);
		 if (parameters.containsKey("guarantorId")) {
		    Condition condt = new Condition("guarantorId",  ConditionTypeEnum.EQUAL,  parameters.get("guarantorId"));
		    conditionList.add(condt);
		 }
		 return conditionList;
	}

}
