/*
 * Returns one page of guarantors, optionally narrowed by a partial name match. execute parses
 * pageNo and pageCount from the request and builds the same optional LIKE condition as the unpaged
 * list service. It asks the guarantor EntityDao for a PageModel, then writes its row list, total
 * count and total page count into the shared ApplicationContext. An empty page is reported through
 * noData instead of success.
 */
package com.privania.investment.guarantor;

import com.privania.entity.Guarantor;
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
 * <code>InquirePageGuarantorListService</code>
 * 
 * 描述：分页查询担保机构列表
 * 
 */
@ServiceConfig(act = "inquirePageGuarantorList", 
importantParameters = {"session", 
		               "pageCount",
		               "pageNo",
		               "encryptType"
		              },
minorParameters     = {"guarantorName"},
requestEncrypt      = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt     = CryptEnum.AES,
responseType        = ResponseTypeEnum.ENTITY_LIST_JSON_PAGE,
terminalType        = TerminalTypeEnum.WEB,
requireLogin        = LoginEnum.REQUIRE,
returnParameters    = {"guarantorId","guarantorName","guarantorDesc","guarantorAgreenment","guarantorAdvice","createTime"},
description         = "分页查询担保机构列表",
validateParameters  = {
	    @Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"),
	    @Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
		@com.framework.annotation.Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@com.framework.annotation.Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
		@com.framework.annotation.Field(fieldName = "guarantorName", fieldType = FieldTypeEnum.CHAR36, description = "担保机构名称")})
public class InquirePageGuarantorListService implements Service {
	
	// Logger for this service, used only for the debug dump of request parameters without the
	// session value.
	private Logger logger = LogFactory.getInstance().getLogger(InquirePageGuarantorListService.class);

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
		EntityDao<Guarantor> entityDAO = applicationContext.getEntityDAO("guarantor");
		List<Condition> conditionList = buildCondition(parameters);
		
		// Argument order matters: pageNo is passed first and pageCount second, so pageNo "3" and
		// pageCount "20" become inquirePageByCondition(conditionList, 3, 20).
		PageModel entityPageModel = entityDAO.inquirePageByCondition(conditionList, Integer.parseInt(pageNo), Integer.parseInt(pageCount));
		List<Guarantor> entityList = entityPageModel.getDataList();
		// A null data list ends the call with RollBackException.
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
	
	// Adds a LIKE condition only when the guarantorName key is present, wrapping the value in % on
	// both sides, so "Trust" becomes "%Trust%"; otherwise the list is empty and the page query is
	// unfiltered.
	private List<Condition> buildCondition(Map<String,String> parameters) {
		 List<Condition> conditionList = new ArrayList<Condition>(1);
		 if (parameters.containsKey("guarantorName")) {
		    Condition guarantorNameCndt = new Condition("guarantorName",  ConditionTypeEnum.LIKE,  "%"+parameters.get("guarantorName")+"%");
		    conditionList.add(guarantorNameCndt);
		 }
		 return conditionList;
	}

}
