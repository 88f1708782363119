/*
 * Handles the deleteAutoInvestment request for a logged-in user. It reads the id from the plain
 * parameter map and confirms that a row with that id belongs to the current user. Only after that
 * does it delete by primary key. The ownership query and the key are built from the same id
 * string, so a request naming another user's row fails before anything is removed. Every failure,
 * whether no matching row or a delete that returns false, ends in a RollBackException carrying the
 * same message.
 */
package com.privania.investment.autoinvestment;

import com.privania.entity.AutoInvestment;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 删除自动投资
 */
@ServiceConfig(act = "deleteAutoInvestment", importantParameters = { "session", "encryptType", "autoInvestmentId" }, requestEncrypt = CryptEnum.PLAIN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "删除自动投资操作", validateParameters = {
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
		@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "sesion信息"),
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class DeleteAutoInvestmentService implements Service {

	// Reports through the shared context rather than a return value: success() is called only on
	// the path where the delete returned true.
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// 删除操作PrimaryKey
		PrimaryKey primaryKey = new PrimaryKey();
		String autoInvestmentId = parameters.get("autoInvestmentId");
		// String.valueOf on a String that is null yields the text "null", so a missing id reaches
		// both the key and the condition below as that text, not as a Java null.
		primaryKey.putKeyField("autoInvestmentId", String.valueOf(autoInvestmentId));
		EntityDao<AutoInvestment> entityDAO = applicationContext.getEntityDAO("autoInvestment");
		// 只能删除当前用户自己的自动投资
		String userId = String.valueOf(applicationContext.getUserId());
		// Both conditions are applied together. For example, if id 7 is owned by user 2 and user 5
		// asks to delete it, the lookup returns no rows.
		List<Condition> conditionList = new ArrayList<Condition>(2);
		conditionList.add(new Condition("autoInvestmentId", ConditionTypeEnum.EQUAL, String.valueOf(autoInvestmentId)));
		conditionList.add(new Condition("userId", ConditionTypeEnum.EQUAL, userId));
		List<AutoInvestment> ownedList = entityDAO.inquireByCondition(conditionList);
		// Null and empty are handled the same way, and this check must come before delete(), which
		// is keyed on the id alone.
		if (null == ownedList || ownedList.isEmpty()) {
			throw new RollBackException("操作失败");
		}
		// delete() reports by boolean; false falls through to the exception below, so a row that
		// stayed is never answered with success.
		boolean isDelete = entityDAO.delete(primaryKey);
		if (isDelete) {
			applicationContext.success();
			return;
		}
		throw new RollBackException("操作失败");
	}
}
