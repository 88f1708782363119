/*
 * Creates the current user's auto-investment record from the AES-decrypted parameter map.
 * validateParameters runs first: it checks the ratio when the amount type is 3, and it rejects the
 * request with code 5003 when the user already has a row. After that, the map is given the session
 * user id and a creation time, the request's id is dropped, and the whole map is handed to the DAO
 * insert. These edits must therefore come after validation and before insert.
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
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 添加自动投资
 */
@ServiceConfig(act = "insertAutoInvestment", importantParameters = { "session", "encryptType", "autoInvestmentAmountType",
			"autoInvestAmountByType", "autoMinLendingDays", "autoMaxLendingDays" }, minorParameters = { "autoInvestmentAmount", "autoMinInvestmentAmount", "autoMinLendingRate",
			"autoMaxLendingRate", "autoLendingMoneyWay" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "新增自动投资", validateParameters = {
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
public class InsertAutoInvestmentService implements Service {
	
	// Per-instance logger, used only for the redacted debug dump of parameters.
	private Logger logger = LogFactory.getInstance().getLogger(InsertAutoInvestmentService.class);

	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// The session value is stripped from a copy only, so the map later passed to insert()
		// still holds it.
		if (logger.isDebugEnabled()) {
			// session不写入日志
			Map<String, String> loggedParameters = new HashMap<String, String>(parameters);
			loggedParameters.remove("session");
			logger.debug("parameters={}",loggedParameters);
		}
		// 查找数据库
		EntityDao<AutoInvestment> entityDAO = applicationContext.getEntityDAO("autoInvestment");
		// 用户id
		String userId = String.valueOf(applicationContext.getUserId());
		// Validation throws rather than returning a flag, so reaching the next line means both the
		// ratio and the one-row-per-user checks passed.
		validateParameters(entityDAO, parameters, userId);
		// Overwrites any userId the request carried, so the new row is owned by the logged-in user
		// rather than by whatever id the client sent.
		parameters.put("userId", userId);
		// createTime is filled in here rather than taken from the request, and so is the id.
		parameters.put("createTime", DateTimeUtils.currentDay());
		parameters.remove("autoInvestmentId");
		// insert() is given the mutated parameter map itself; a null entity is its failure signal
		// and rolls back with the generic message.
		AutoInvestment entity = entityDAO.insert(parameters);
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		applicationContext.success();
	}

	// Throws RollBackException on the first failed check. The ratio is read from
	// autoInvestAmountByType, which is listed among the important parameters in the annotation.
	private void validateParameters(EntityDao<AutoInvestment> entityDAO, Map<String, String> parameters, String userId) {
		// 如果按照比例投
		if ("3".equals(parameters.get("autoInvestmentAmountType"))) {
			// 判断比例的数值是否超过范围或低于范围
			double autoInvestAmountByType= 0;
			try {
				// For example, "25.5" parses to 25.5. Both "abc" and a missing value make
				// parseDouble throw (NumberFormatException or NullPointerException), and the catch
				// turns either into the conversion error.
				autoInvestAmountByType = Double.parseDouble(parameters.get("autoInvestAmountByType"));
			}catch(Exception e) {
				throw new RollBackException("autoInvestmentAmountType类型转换异常");
			}
			// The lower bound is exclusive and the upper bound inclusive: 0 and -1 fail, 0.01 and
			// 100 pass, and 100.5 fails.
			if (0 >= autoInvestAmountByType || autoInvestAmountByType > 100) {
				throw new RollBackException("autoInvestmentAmountType比例值必须大于0，小于或等于100");
			}
		}
		// 查找用户id中是否有一条数据即可,没有的话则进行新增
		List<Condition> conditionList = new ArrayList<Condition>(1);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		conditionList.add(condition);
		// The query uses userId alone, so any existing row blocks the insert, whatever its
		// settings.
		List<AutoInvestment> autoInvestmentList = entityDAO.inquireByCondition(conditionList);
		if (null == autoInvestmentList) {
			throw new RollBackException("操作失败");
		}
		if (!autoInvestmentList.isEmpty()) {
			// A non-empty list uses code 5003, which lets a caller tell "already exists" apart
			// from the generic failure thrown for a null list.
			throw new RollBackException("操作失败", 5003);
		}
	}
}
