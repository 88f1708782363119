/*
 * Looks up one project document by the "projectDocumentId" request parameter and returns it as the
 * service's single entity result. execute reads the simple parameter map from the shared
 * ApplicationContext and builds a one-field primary key from it. It then loads the entity through
 * the "projectDocument" DAO and stores it back on the context before marking success. A missing
 * row ends the call with a RollBackException and leaves the context without entity data.
 */
package com.privania.investment.project.document;

import com.privania.entity.ProjectDocument;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 根据id查询项目附件
 *
 */
@ServiceConfig(act="inquireProjectDocumentById",
importantParameters={"session","encryptType","projectDocumentId"},
requestEncrypt=CryptEnum.AES,
parametersWrapperType=ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt=CryptEnum.AES,
responseType=ResponseTypeEnum.ENTITY_JSON,
terminalType=TerminalTypeEnum.WEB,
returnParameters={
		"projectDocumentId",
		"projectId",
		"projectDocumentName",
		"projectDocumentURL",
		"projectDocumentType",
		"createTime",}, 
description="查询项目附件详细内容", 
validateParameters = {
		@Field(fieldName="projectDocumentId",fieldType=FieldTypeEnum.BIG_INT,description="项目文件id"),
		@Field(fieldName="projectId",fieldType=FieldTypeEnum.BIG_INT,description="项目id"),
		@Field(fieldName="projectDocumentName",fieldType=FieldTypeEnum.CHAR36,description="项目文件的名称"),
		@Field(fieldName="projectDocumentURL",fieldType=FieldTypeEnum.CHAR64,description="项目文件的url"),
		@Field(fieldName="projectDocumentType",fieldType=FieldTypeEnum.TYINT,description="项目类型"),
		@Field(fieldName="createTime",fieldType=FieldTypeEnum.DATETIME,description="创建时间"),
		@Field(fieldName="session",fieldType=FieldTypeEnum.CHAR1024,description="session类型"),
		@Field(fieldName="encryptType",fieldType=FieldTypeEnum.TYINT,description="加密类型"),
		})
public class InquireProjectDocumentByIdService implements Service  {

	// Per-class logger. It is used only for the debug dump of request parameters.
	private Logger logger=LogFactory.getInstance().getLogger(InquireProjectDocumentByIdService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext=ApplicationContext.CTX;
		
		Map<String,String> parameters=applicationContext.getSimpleMapParameters();
		// Removing "session" from a copy keeps the value out of the log while the request map
		// itself stays intact.
		if(logger.isDebugEnabled()){
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		PrimaryKey primaryKey=new PrimaryKey();
		String projectDocumentId=parameters.get("projectDocumentId");
		// String.valueOf turns an absent parameter into the text "null" rather than failing here,
		// so the lookup runs with that key value.
		primaryKey.putKeyField("projectDocumentId", String.valueOf(projectDocumentId));
		
		EntityDao<ProjectDocument> entityDAO=applicationContext.getEntityDAO("projectDocument");
		// The result is either the matching ProjectDocument or null. The null check below relies
		// on that.
		ProjectDocument entity=entityDAO.inqurieByKey(primaryKey);
		
		if(null==entity){
			// Thrown before setEntityData, so a failed lookup never calls success().
			throw new RollBackException("操作失败");
		}
		
		// The entity is handed to the context, and the configured returnParameters decide which of
		// its fields reach the JSON response.
		applicationContext.setEntityData(entity);
		applicationContext.success();
	}

}
