/*
 * Returns the current user's auto-investment settings as entity JSON. Rows are looked up by the
 * session's user id alone, so no request parameter shapes the query, and the first row found is
 * sent back. A null result from the DAO rolls back, and an empty one is answered with noData().
 * Otherwise the entity is placed in the context before success() is called.
 */
package com.privania.investment.autoinvestment;

import com.privania.entity.AutoInvestment;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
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

@ServiceConfig(act = "inquireAutoInvestment", importantParameters = { "session", "encryptType", "autoInvestmentId" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.ENTITY_JSON, terminalType = TerminalTypeEnum.WEB, returnParameters = { "autoInvestmentId", "autoInvestmentAmount",
		"autoInvestmentAmountType", "autoMinInvestmentAmount", "autoMinLendingRate", "autoMaxLendingRate", "userId",
		"autoMinLendingDays", "autoMaxLendingDays", "autoLendingMoneyWay", "createTime" }, description = "查询自动投资详细内容", validateParameters = {
				@Field(fieldName = "autoInvestmentId", fieldType = FieldTypeEnum.BIG_INT, description = "自动投资id"),
				@Field(fieldName = "autoInvestmentAmount", fieldType = FieldTypeEnum.CHAR11, description = "自动投资金额"),
				@Field(fieldName = "autoInvestmentAmountType", fieldType = FieldTypeEnum.TYINT, description = "自动投资金额类型1-按照账户余额 2-按金额 3-按比例 4-帐号保留余额"),
				@Field(fieldName = "autoMinInvestmentAmount", fieldType = FieldTypeEnum.CHAR11, description = "最小起头金额"),
				@Field(fieldName = "autoMinLendingRate", fieldType = FieldTypeEnum.CHAR11, description = "最小借款利率"),
				@Field(fieldName = "autoMaxLendingRate", fieldType = FieldTypeEnum.CHAR11, description = "最大借款利率"),
				@Field(fieldName = "userId", fieldType = FieldTypeEnum.BIG_INT, description = "投资者id"),
				@Field(fieldName = "autoMinLendingDays", fieldType = FieldTypeEnum.CHAR11, description = "借款最小的天数"),
				@Field(fieldName = "autoMaxLendingDays", fieldType = FieldTypeEnum.CHAR11, description = "借款最大的天数"),
				@Field(fieldName = "autoLendingMoneyWay", fieldType = FieldTypeEnum.CHAR11, description = "还款方式1一次性还款2按月等额本息还款3按月付息到期还本,逗号隔开"),
				@Field(fieldName = "createTime", fieldType = FieldTypeEnum.DATETIME, description = "创建时间"),
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session类型"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class InquireAutoInvestmentService implements Service {

	// Per-instance logger, used here only for the debug dump of request parameters.
	private Logger logger = LogFactory.getInstance().getLogger(InquireAutoInvestmentService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The copy is built only when debug is on. Removing session from the copy leaves the
		// context's own map unchanged for any later step that reads it.
		if (logger.isDebugEnabled()) {
			// session不写入日志
			Map<String, String> loggedParameters = new HashMap<String, String>(parameters);
			loggedParameters.remove("session");
			logger.debug("parameters={}", loggedParameters);
		}
		// The user id comes from the context, not the parameters, so a userId sent in the request
		// has no effect on which rows are read.
		String userId = String.valueOf(applicationContext.getUserId());
		List<Condition> conditionList = new ArrayList<Condition>();
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		EntityDao<AutoInvestment> entityDAO = applicationContext.getEntityDAO("autoInvestment");
		List<AutoInvestment> entityList = entityDAO.inquireByCondition(conditionList);
		// A null list is treated as a lookup failure and rolls back, which keeps it apart from the
		// empty-list case below.
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		// No rows is answered with noData() rather than an error. The return stops execution so
		// that success() is not also called.
		if (entityList.isEmpty()) {
			applicationContext.noData();
			return;
		}
		// Only index 0 is returned. The insert service rejects a new row whenever this same userId
		// query already finds one. setEntityData must precede success() so the response carries
		// the entity.
		applicationContext.setEntityData(entityList.get(0));
		applicationContext.success();
	}
}
