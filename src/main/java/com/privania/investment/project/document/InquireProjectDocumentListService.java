/*
 * Lists project documents, optionally filtered by project id and by a fragment of the document
 * name, for a logged-in web caller. execute takes the simple parameter map from ApplicationContext
 * and passes it to buildCondition, which turns whichever filters are present into Condition
 * objects. The "projectDocument" DAO runs those conditions, and a non-null list becomes the entity
 * list on the context before success(). A null list from the DAO ends the call with a
 * RollBackException instead.
 */
package com.privania.investment.project.document;

import com.privania.entity.ProjectDocument;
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
 * 查询项目附件列表
 *
 */
@ServiceConfig(act="inquireProjectDocumentList",
importantParameters={"session","encryptType"},
minorParameters={"projectId","projectDocumentName"},
requestEncrypt=CryptEnum.AES,
parametersWrapperType=ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt=CryptEnum.AES,
responseType=ResponseTypeEnum.ENTITY_LIST_JSON,
terminalType=TerminalTypeEnum.WEB,
requireLogin=LoginEnum.REQUIRE,
returnParameters={
		"projectDocumentId",
		"projectId",
		"projectDocumentName",
		"projectDocumentURL",
		"projectDocumentType",
		"createTime",}, 
description="查询查询项目附件列表", 
validateParameters = {
		@Field(fieldName="session",fieldType=FieldTypeEnum.CHAR1024,description="session信息"),
		@Field(fieldName="encryptType",fieldType=FieldTypeEnum.TYINT,description="加密类型"),
		@Field(fieldName="projectId",fieldType=FieldTypeEnum.BIG_INT,description="项目id"),
		@Field(fieldName="projectDocumentName",fieldType=FieldTypeEnum.CHAR36,description="项目文件的名称"),
		})
public class InquireProjectDocumentListService implements Service {

	private Logger logger=LogFactory.getInstance().getLogger(InquireProjectDocumentListService.class);
	
	@Override
	public void execute() {
		ApplicationContext applicationContext=ApplicationContext.CTX;
		
		Map<String,String> parameters=applicationContext.getSimpleMapParameters();
		// The session value is stripped from a copy only, so buildCondition still sees the
		// original map.
		if(logger.isDebugEnabled()){
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		EntityDao<ProjectDocument> entityDAO=applicationContext.getEntityDAO("projectDocument");
		List<Condition> conditionList=buildCondition(parameters);
		
		List<ProjectDocument> entityList=entityDAO.inquireByCondition(conditionList);
		// An empty list is non-null, so "no documents found" still counts as success. Only a null
		// result is treated as failure.
		if(entityList!=null){
			applicationContext.setEntityList(entityList);
			applicationContext.success();
			return ;
		}
		
		// Reached only when the DAO returned null, because the success branch returns early.
		throw new RollBackException("操作失败");
	}
	
	// Each filter is added only when its key is present in the request, so the list holds zero,
	// one or two conditions, which matches the initial capacity of 2.
	private List<Condition> buildCondition(Map<String,String> parameters){
		List<Condition> conditionList=new ArrayList<Condition>(2);
		
		if(parameters.containsKey("projectDocumentName")){
			// The value is wrapped in % on both sides, so the match is a substring match: a name
			// parameter of "plan" becomes LIKE "%plan%" and matches any name containing it.
			Condition nameCondt=new Condition("projectDocumentName",ConditionTypeEnum.LIKE,"%"+parameters.get("projectDocumentName")+"%");
			conditionList.add(nameCondt);
		}
		
		if(parameters.containsKey("projectId")){
			// Unlike the name filter, the project id must match exactly, and its text is passed
			// through unchanged.
			Condition idCondt=new Condition("projectId",ConditionTypeEnum.EQUAL,parameters.get("projectId"));
			conditionList.add(idCondt);
		}

		return conditionList;
	}
}
