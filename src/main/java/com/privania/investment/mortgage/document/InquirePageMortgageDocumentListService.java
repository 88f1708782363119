/*
 * Serves the inquirePageMortgageDocumentList request: one page of mortgage documents, optionally
 * limited to one mortgageId, plus the total count and total page count. execute reads pageNo and
 * pageCount, builds at most one EQUAL condition and asks the mortgageDocument DAO for a PageModel.
 * It then copies the page's list and totals onto ApplicationContext.CTX. An empty page ends with
 * noData() instead of success().
 */
package com.privania.investment.mortgage.document;

import com.privania.entity.MortgageDocument;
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
 * pageCount and pageNo are important parameters typed INT, mortgageId is minor, and the response
 * type is a paged JSON entity list.
 */
@ServiceConfig(act = "inquirePageMortgageDocumentList", description = "分页查询抵押附件列表", importantParameters = { "session", "pageCount", "pageNo", "encryptType" }, requestEncrypt = CryptEnum.AES, responseEncrypt =
        CryptEnum.AES, responseType = ResponseTypeEnum.ENTITY_LIST_JSON_PAGE, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
        "mortgageDocumentId", "mortgageId", "mortgageDocumentName", "mortgageDocumentType", "mortgageDocumentURL", "createTime" }, validateParameters = {
        @Field(fieldName = "mortgageId", description = "抵押id", fieldType = FieldTypeEnum.BIG_INT),
        @Field(fieldName = "pageCount", description = "分页参数", fieldType = FieldTypeEnum.INT),
        @Field(fieldName = "pageNo", description = "分页参数", fieldType = FieldTypeEnum.INT),
        @Field(fieldName = "session", description = "session信息", fieldType = FieldTypeEnum.CHAR1024),
        @Field(fieldName = "encryptType", description = "加密类型", fieldType = FieldTypeEnum.TYINT) }, minorParameters = { "mortgageId" })
public class InquirePageMortgageDocumentListService implements Service {
    private Logger logger = LogFactory.getInstance().getLogger(InquirePageMortgageDocumentListService.class);

    @Override
    public void execute() {
        ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String, String> parameters = applicationContext.getSimpleMapParameters();
        if (logger.isDebugEnabled()) {
            // 日志中不输出session信息
            Map<String, String> logParameters = new HashMap<String, String>(parameters);
            logParameters.remove("session");
            logger.debug("parameters={}", logParameters);
        }
        // Both page values are kept as strings here and parsed only when the DAO is called.
        String pageCount = parameters.get("pageCount");
        String pageNo = parameters.get("pageNo");
        EntityDao<MortgageDocument> entityDAO = applicationContext.getEntityDAO("mortgageDocument");
        List<Condition> conditionList = new ArrayList<>(1);
        // The filter is added only when mortgageId is present. Otherwise the paged query runs with
        // an empty condition list.
        if (parameters.containsKey("mortgageId")) {
            Condition condt = new Condition("mortgageId", ConditionTypeEnum.EQUAL, parameters.get("mortgageId"));
            conditionList.add(condt);
        }
        // Integer.parseInt throws NumberFormatException if either value is missing or is not a
        // whole number. pageNo is passed before pageCount, the reverse of the order in which they
        // were read.
        PageModel entityPageModel = entityDAO.inquirePageByCondition(conditionList, Integer.parseInt(pageNo), Integer.parseInt(pageCount));
        List<MortgageDocument> entityList = entityPageModel.getDataList();
        // Only a null data list fails the request with the generic failure message.
        if (null == entityList) {
            throw new RollBackException("操作失败");
        }

        // An empty page is reported through noData() and returns early. Neither the list nor the
        // totals are set, and success() is not called.
        if (entityList.isEmpty()) {
            applicationContext.noData();
            return;
        }
        applicationContext.setEntityList(entityList);
        // The count and total page values are read from the same PageModel as the list, and they
        // are set only on the non-empty path.
        applicationContext.setCount(entityPageModel.getTotalCount());
        applicationContext.setTotalPage(entityPageModel.getTotalPage());
        // success() is reached only after the list and both totals have been set on the context.
        applicationContext.success();
    }


}
