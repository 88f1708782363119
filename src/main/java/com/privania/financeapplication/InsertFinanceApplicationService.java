/*
 * Handles the insertFinanceApplication request, which needs no login, by inserting a company row
 * and then a finance application row, both built from the same flat String parameter map. The map
 * is changed in place, so keys added before the first insert also reach the second. The company
 * insert must come first because it supplies the companyId that links the application to it. A
 * null result from either insert ends the request with RollBackException; on success only a status
 * is sent back, with no data.
 */
package com.privania.financeapplication;

import com.privania.entity.Company;
import com.privania.entity.FinanceApplication;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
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

import java.util.Map;

import org.slf4j.Logger;

@ServiceConfig(act = "insertFinanceApplication",
		importantParameters = { "encryptType",
				"companyName","companyCode","companyCorporate","corporateIDNo","companyTel","companyAddress",
				"loadMoneyAmount","loadMoneyPeriod","loadMoneyUsage","lendMoneySource"
		},
		requestEncrypt = CryptEnum.PLAIN, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.NO_DATA_JSON, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.NOT_REQUIRE, 
		description = "融资申请", 
		validateParameters = {
				@Field(fieldName = "companyName", fieldType = FieldTypeEnum.CHAR36, description = "公司名称"),
				@Field(fieldName = "companyCode", fieldType = FieldTypeEnum.CHAR36, description = "注册号"),
				@Field(fieldName = "companyCorporate", fieldType = FieldTypeEnum.CHAR24, description = "企业法人"),
				@Field(fieldName = "corporateIDNo", fieldType = FieldTypeEnum.CHAR24, description = "身份证号"),
				@Field(fieldName = "companyTel", fieldType = FieldTypeEnum.CHAR16, description = "联系电话"),
				@Field(fieldName = "companyAddress", fieldType = FieldTypeEnum.CHAR64, description = "公司地址"),
				@Field(fieldName = "loadMoneyAmount", fieldType = FieldTypeEnum.BIG_INT, description = "借口金额"),
				@Field(fieldName = "loadMoneyPeriod", fieldType = FieldTypeEnum.BIG_INT, description = "借款周期"),
				@Field(fieldName = "loadMoneyUsage", fieldType = FieldTypeEnum.CHAR128, description = "借款用途"),
				@Field(fieldName = "lendMoneySource", fieldType = FieldTypeEnum.CHAR128, description = "还款来源"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")
				
		}
)
public class InsertFinanceApplicationService implements Service {
	// Class-scoped logger from the framework's log factory; it is used only to dump the enriched
	// parameters at debug level.
	private Logger logger = LogFactory.getInstance().getLogger(
			InsertFinanceApplicationService.class);
  
	@Override
	public void execute() {
		// CTX is the framework's static context; both the request parameters and the DAOs used
		// below come from it.
		final ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		
		// createTime is set before the company insert, so the finance application insert sees the
		// same value when it later reads this map.
		parameters.put("createTime",DateTimeUtils.currentDay());	//生成创建时间
		logger.debug("parameters={}",parameters);
		EntityDao<Company> companyDAO = applicationContext.getEntityDAO("company");
		// The DAO builds the row from whichever map keys match company fields; a null return is
		// treated as a failed insert.
		Company company =  companyDAO.insert(parameters);
		if(company != null){
			long companyId = company.getCompanyId();
			// The id is stored as a String because the map holds only strings, and this key ties
			// the application row to the company just inserted.
			parameters.put("companyId", String.valueOf(companyId));
			// submitTime is read from the clock again, separately from createTime, just before the
			// second insert.
			parameters.put("submitTime", DateTimeUtils.currentDay());//生成提交时间
			 
			EntityDao<FinanceApplication> entityDAO = applicationContext.getEntityDAO("financeApplication");
			FinanceApplication entity = entityDAO.insert(parameters);
			
			if (entity != null) {
				applicationContext.success();
			} else {
				throw new RollBackException("操作失败");
			}
			
		}else{
			// Reached when the company insert returns null, so no finance application insert is
			// attempted.
			throw new RollBackException("操作失败");
		}
		
	}
}
