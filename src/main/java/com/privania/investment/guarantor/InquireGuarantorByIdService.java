/*
 * Looks up one guarantor by the guarantorId request parameter and returns it with its attached
 * documents as a single flat string map. execute reads the parameters from the shared
 * ApplicationContext and loads the guarantor by primary key. It then queries guarantorDocument
 * rows with an EQUAL condition on the loaded guarantor's id, and buildRstMap merges both results
 * into the response. The guarantor lookup must succeed first: a missing guarantor ends the call
 * with a RollBackException before any document query runs.
 */
package com.privania.investment.guarantor;

import com.privania.entity.Guarantor;
import com.privania.entity.GuarantorDocument;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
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
 * 
 * <code>InquireGuarantorByIdService</code>
 * 
 * 描述：查询担保机构接口
 * 
 */
@ServiceConfig(act = "inquireGuarantorById", 
importantParameters = {"session", 
		               "encryptType",
		               "guarantorId"
		              },
requestEncrypt      = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt     = CryptEnum.AES,
responseType        = ResponseTypeEnum.MAP_DATA_JSON,
terminalType        = TerminalTypeEnum.WEB,
returnParameters    = {"guarantorId","guarantorName","guarantorDesc","guarantorAgreenment","guarantorAdvice","createTime","guarantorDocumentList"},
description         = "查询担保机构详细内容",
validateParameters  = {
		@com.framework.annotation.Field(fieldName = "guarantorId", fieldType = FieldTypeEnum.BIG_INT, description = "担保公司id"), 
		@com.framework.annotation.Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session类型"),
		@com.framework.annotation.Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
		})
public class InquireGuarantorByIdService implements Service {
	
	// Logger for this service; only the debug dump of request parameters goes through it, with the
	// session value removed.
	private Logger logger = LogFactory.getInstance().getLogger(InquireGuarantorByIdService.class);

	@Override
	@SuppressWarnings("unchecked")
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The parameters are copied into a new map before session is removed, so the map used by
		// the queries below still holds every key.
		if (logger.isDebugEnabled()) {
			// 日志中不输出session信息
			Map<String, String> logParameters = new HashMap<String, String>(parameters);
			logParameters.remove("session");
			logger.debug("parameters={}", logParameters);
		}
		
		//根据id 查询相应的担保机构信息
		PrimaryKey primaryKey = new PrimaryKey();
		// The primary key has the single field guarantorId, taken from the request value.
		primaryKey.putKeyField("guarantorId", String.valueOf(parameters.get("guarantorId")));
		EntityDao<Guarantor> entityDAO = applicationContext.getEntityDAO("guarantor");
		Guarantor entity = entityDAO.inqurieByKey(primaryKey);
		
		// A missing guarantor stops here, so the document query and the response map are only
		// built for an existing entity.
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		
	    //查询对应的机构id的附件列表
		EntityDao<GuarantorDocument> guarantorDocDAO = applicationContext.getEntityDAO("guarantorDocument");
		// Documents are filtered by the id read back from the loaded entity rather than by the raw
		// request value, and String.valueOf gives the text form the Condition is built with.
		Condition gIdCndt = new Condition("guarantorId", ConditionTypeEnum.EQUAL, String.valueOf(entity.getGuarantorId()));
		List<Condition> gIdCndtList = new ArrayList<Condition>(1);
		gIdCndtList.add(gIdCndt);
		List<GuarantorDocument> guarantorDocList = guarantorDocDAO.inquireByCondition(gIdCndtList);
			
		//Map<String,String>类型的结果集
		Map<String,String> rstMap = this.buildRstMap(entity,guarantorDocList);
		
		// The response type is MAP_DATA_JSON, so the merged string map is handed over as map data
		// rather than as an entity.
		applicationContext.setMapData(rstMap);
		
		applicationContext.success();
	}
	
	// Starts from the guarantor's own fields via toMap and adds one extra key,
	// guarantorDocumentList, holding the documents as a JSON array string, because the map only
	// holds string values. For example, a guarantor with two documents yields its field entries
	// plus guarantorDocumentList set to a JSON array of two objects.
	private Map<String,String> buildRstMap(Guarantor entity, List<GuarantorDocument> guarantorDocList) {
		 Map<String,String> rstMap = entity.toMap();
		 rstMap.put("guarantorDocumentList", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(guarantorDocList)));
		 return rstMap;
	}

}
