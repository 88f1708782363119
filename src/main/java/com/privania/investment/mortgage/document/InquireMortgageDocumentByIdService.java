/*
 * Serves the inquireMortgageDocumentById request: it looks up one mortgage document by its
 * mortgageDocumentId primary key and returns it as a single entity. Parameters come from
 * ApplicationContext.CTX and are logged at debug level without the session. The found entity is
 * set back on the same context before success() is called. A missing row ends the request with a
 * RollBackException instead.
 */
package com.privania.investment.mortgage.document;

import com.privania.entity.MortgageDocument;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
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
 * The response type is ENTITY_JSON, and returnParameters lists the document fields sent back.
 * mortgageDocumentId is the one important parameter besides session and encryptType.
 */
@ServiceConfig(act = "inquireMortgageDocumentById", description = "查询抵押附件详细内容", importantParameters = { "session", "encryptType",
        "mortgageDocumentId" }, requestEncrypt = CryptEnum.AES, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.ENTITY_JSON, parametersWrapperType =
        ParameterWrapperTypeEnum.SIMPLE_MAP, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
        "mortgageDocumentId", "mortgageId", "mortgageDocumentName", "mortgageDocumentType", "mortgageDocumentURL",
        "createTime" }, validateParameters = {
        @Field(fieldName = "mortgageDocumentId", description = "抵押附件id", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "mortgageId", description = "抵押id", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "mortgageDocumentName", description = "抵押物件的名字", fieldType = FieldTypeEnum.CHAR11),
        @Field(fieldName = "mortgageDocumentType", description = "附件类型", fieldType = FieldTypeEnum.TYINT),
        @Field(fieldName = "mortgageDocumentURL", description = "附件url", fieldType = FieldTypeEnum.CHAR64),
        @Field(fieldName = "createTime", description = "附件时间", fieldType = FieldTypeEnum.DATETIME),
        @Field(fieldName = "session", description = "session类型", fieldType = FieldTypeEnum.CHAR1024),
        @Field(fieldName = "encryptType", description = "加密类型", fieldType = FieldTypeEnum.TYINT) })
public class InquireMortgageDocumentByIdService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(InquireMortgageDocumentByIdService.class);

    @Override
    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();
        // The map is copied so that removing session affects only the debug output.
        if (logger.isDebugEnabled()) {
            // 日志中不输出session信息
            Map<String, String> logParameters = new HashMap<String, String>(parameters);
            logParameters.remove("session");
            logger.debug("parameters={}", logParameters);
        }
        // The key holds one field. A missing mortgageDocumentId becomes the text "null" through
        // String.valueOf.
        PrimaryKey primaryKey = new PrimaryKey();
        String mortgageDocumentId = parameters.get("mortgageDocumentId");
        primaryKey.putKeyField("mortgageDocumentId", String.valueOf(mortgageDocumentId));
        EntityDao<MortgageDocument> entityDAO = applicationContext.getEntityDAO("mortgageDocument");
        // The lookup yields one entity or null, and only null is treated as failure.
        MortgageDocument entity = entityDAO.inqurieByKey(primaryKey);
        if (null == entity) {
            // Throwing here means no entity data is set and success() is never reached.
            throw new RollBackException("操作失败");
        }
        // The single entity is handed to the context with setEntityData, unlike the list services,
        // which use setEntityList.
        applicationContext.setEntityData(entity);
        applicationContext.success();
    }
}
