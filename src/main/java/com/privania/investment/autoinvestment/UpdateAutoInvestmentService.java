/*
 * Changes the current user's auto-investment record. The ratio check runs first, before any
 * database access. The service then confirms that the requested id belongs to the session user,
 * and only after that passes the full parameter map to the DAO update. Any failed step throws
 * RollBackException with the same message, and success() is reached only when update returns an
 * entity.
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

@ServiceConfig(act = "updateAutoInvestment", importantParameters = { "session", "encryptType", "autoInvestmentId" }, minorParameters = { "autoInvestmentAmount",
			"autoInvestmentAmountType", "autoMinInvestmentAmount", "autoMinLendingRate", "autoMaxLendingRate",
			"autoMinLendingDays", "autoMaxLendingDays", "autoLendingMoneyWay" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "修改用户自动投资", validateParameters = {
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
					@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
					@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class UpdateAutoInvestmentService implements Service {

	// Per-instance logger, used only for the redacted debug dump of parameters.
	private Logger logger = LogFactory.getInstance().getLogger(UpdateAutoInvestmentService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		
		if (logger.isDebugEnabled()) {
			// session不写入日志
			Map<String, String> loggedParameters = new HashMap<String, String>(parameters);
			loggedParameters.remove("session");
			logger.debug("parameters={}",loggedParameters);
		}
		// Runs before the DAO is fetched, so a bad ratio is rejected without any query.
		validateParameters(parameters);
		// 查找数据库
		EntityDao<AutoInvestment> entityDAO = applicationContext.getEntityDAO("autoInvestment");
		// 只能修改当前用户自己的自动投资
		String userId = String.valueOf(applicationContext.getUserId());
		List<Condition> conditionList = new ArrayList<Condition>(2);
		// String.valueOf turns a missing id into the text "null". Paired with the user id
		// condition, it makes a row owned by another user come back empty.
		conditionList.add(new Condition("autoInvestmentId", ConditionTypeEnum.EQUAL, String.valueOf(parameters.get("autoInvestmentId"))));
		conditionList.add(new Condition("userId", ConditionTypeEnum.EQUAL, userId));
		List<AutoInvestment> ownedList = entityDAO.inquireByCondition(conditionList);
		// update() below receives only the parameter map, so this check must run first to tie the
		// change to the caller; null and empty results are handled alike.
		if (null == ownedList || ownedList.isEmpty()) {
			throw new RollBackException("操作失败");
		}

		AutoInvestment entity = entityDAO.update(parameters);

		// A null entity from update() is the failure signal, handled the same way as a failed
		// ownership check.
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		applicationContext.success();
	}

	// This is the same ratio rule as insert: type 3 needs the ratio, sent here as
	// autoInvestmentAmount, to parse as a number in (0, 100]. A missing value throws inside
	// parseDouble and is reported as a conversion error.
	private void validateParameters(Map<String, String> parameters) {
		// 如果按比例投资
		if ("3".equals(parameters.get("autoInvestmentAmountType"))) {
			// 判断比例的数值是否超过范围或低于范围
			double autoInvestAmountByType= 0;
			try {
				// For example, type 3 with autoInvestmentAmount "40" gives 40.0 and passes. Any
				// other type skips this block, so the amount is not range-checked in that case.
				autoInvestAmountByType = Double.parseDouble(parameters.get("autoInvestmentAmount"));
			}catch(Exception e) {
				throw new RollBackException("autoInvestmentAmountType类型转换异常");
			}
			// Worked cases: for 0, the test 0 >= 0 holds and the value is rejected; for 100,
			// neither test holds and it is accepted; for 150, the second test holds and it is
			// rejected.
			if (0 >= autoInvestAmountByType || autoInvestAmountByType > 100) {
				throw new RollBackException("autoInvestmentAmountType比例值必须大于0，小于或等于100");
			}
		}
	}
}
