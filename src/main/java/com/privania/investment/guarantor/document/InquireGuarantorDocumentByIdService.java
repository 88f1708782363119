/*
 * Fetches a single guarantor document by its guarantorDocumentId and returns it as one entity.
 * execute reads the request parameters from the shared ApplicationContext and builds a primary key
 * from that id. It loads the row through the guarantorDocument EntityDao and stores the entity in
 * the context for the ENTITY_JSON response. A missing row ends the call with a RollBackException,
 * so success is only reported when the entity was found.
 */
package com.privania.investment.guarantor.document;

import com.privania.entity.GuarantorDocument;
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
 * 
 * <code>InquireGuarantorDocumentByIdService</code>
 * 
 * 描述：查询担保机构附件
 * 
 */
@ServiceConfig(act = "inquireGuarantorDocumentById", 
importantParameters = {"session", 
		               "encryptType",
		               "guarantorDocumentId"
		              },
requestEncrypt      = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt     = CryptEnum.AES,
responseType        = ResponseTypeEnum.ENTITY_JSON,
terminalType        = TerminalTypeEnum.WEB,
returnParameters    = {"guarantorDocumentId","guarantorId","guarantorDocumentName","guarantorDocumenType","guarantorDocumentURL","createTime"},
description         = "查询担保机构附件详细内容",
validateParameters  = {
		@com.framework.annotation.Field(fieldName = "guarantorDocumentId", fieldType = FieldTypeEnum.BIG_INT, description = "担保公司附件id"), 
		@com.framework.annotation.Field(fieldName = "guarantorId", fieldType = FieldTypeEnum.BIG_INT, description = "担保公司id"), 
		@com.framework.annotation.Field(fieldName = "guarantorDocumentName", fieldType = FieldTypeEnum.CHAR36, description = "附件名字"),
		@com.framework.annotation.Field(fieldName = "guarantorDocumenType", fieldType = FieldTypeEnum.TYINT, description = "担保公司附件类型1-资质2-合作协议"),
		@com.framework.annotation.Field(fieldName = "guarantorDocumentURL", fieldType = FieldTypeEnum.CHAR64, description = "附件的地址"),
		@com.framework.annotation.Field(fieldName = "createTime", fieldType = FieldTypeEnum.DATETIME, description = "创建时间"),
		@com.framework.annotation.Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session类型"),
		@com.framework.annotation.Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
		})
public class InquireGuarantorDocumentByIdService implements Service {
	
	// Logger for this service, used only for the debug dump of request parameters without the
	// session value.
	private Logger logger = LogFactory.getInstance().getLogger(InquireGuarantorDocumentByIdService.class);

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
		
		//根据id 查询相应的担保机构附件
		PrimaryKey primaryKey = new PrimaryKey();
		String guarantorDocumentId=parameters.get("guarantorDocumentId");
		// The primary key has the single field guarantorDocumentId, filled with the request value
		// as text.
		primaryKey.putKeyField("guarantorDocumentId", String.valueOf(guarantorDocumentId));
		EntityDao<GuarantorDocument> entityDAO = applicationContext.getEntityDAO("guarantorDocument");
		GuarantorDocument entity = entityDAO.inqurieByKey(primaryKey);
		
		// When no row matches the key, the call stops here and nothing is stored in the context.
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		// setEntityData hands over one entity, matching the ENTITY_JSON response type; unlike the
		// guarantor detail service, no related rows are queried or added.
		applicationContext.setEntityData(entity);
		applicationContext.success();
	}


}
