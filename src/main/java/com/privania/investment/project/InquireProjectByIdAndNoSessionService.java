/*
 * Returns the full detail of one project, looked up by primary key without requiring login.
 * execute fetches the project and rolls back when none exists. buildResultMap starts from the
 * project's own field map and adds its guarantors, reached through the project-guarantor relation
 * table, and its risk control measures, both serialized as JSON arrays. It also derives the loan
 * term in whole months and in days from lendMoneyDate and lendStartDate, and prefixes projectURL
 * with the upload URL.
 */
package com.privania.investment.project;

import com.privania.entity.Guarantor;
import com.privania.entity.Project;
import com.privania.entity.ProjectGuarantorRelation;
import com.privania.entity.RiskControlMeasure;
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
import com.framework.utils.ConverterUtils;
import com.framework.utils.JsonUtils;
import com.framework.utils.ListUtils;
import com.frameworkLog.factory.LogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 根据项目id查询项目详细内容
 */
@ServiceConfig(
		act = "inquireProjectByIdAndNoSession", 
		importantParameters = { "encryptType", "projectId" },
		requestEncrypt = CryptEnum.SIGN, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.MAP_DATA_JSON, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.NOT_REQUIRE, 
		returnParameters = { 
				"projectId", "projectName", "lendMoneyDate",  "lendMoneyWay", "annualizedReturnRate", "loadMoneyAmount",  
				"loadMoneyProgress", "currentLoadMoneyAmount",  "needLoadMoneyAmount", "minLendMoneyAmount",  
				"minIncreamentAmount", "projectStatus", "lendStartDate",  "effectiveStartTime", "effectiveEndTime", 
				"projectDesc", "createTime", "guarantorList", "riskControlMeasureList", "projectCode", "projectURL",
				"guarantorAdvice", "lendDeadlineByMonthNum",  "companyCredit", "companyBackground", "companyInfo", 
				"companyOperatingStatus","lendDeadlineByDayNum"
			}, 
		description = "查询项目详细内容", 
		validateParameters = { 
				@Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "项目id"), 
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") 
		}
)
public class InquireProjectByIdAndNoSessionService implements Service {
	
	private Logger logger = LogFactory.getInstance().getLogger(InquireProjectByIdAndNoSessionService.class);

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if (logger.isDebugEnabled()) {
			logger.debug("parameters={}", parameters);
		}
		PrimaryKey primaryKey = new PrimaryKey();
		String projectId = parameters.get("projectId");
		primaryKey.putKeyField("projectId", String.valueOf(projectId));
		EntityDao<Project> entityDAO = applicationContext.getEntityDAO("project");
		Project entity = entityDAO.inqurieByKey(primaryKey);
		if (null == entity) {
			throw new RollBackException("操作失败");
		}
		applicationContext.setMapData(buildResultMap(applicationContext, entity));
		applicationContext.success();
	}

	private Map<String, String> buildResultMap(ApplicationContext applicationContext, Project entity) {
		EntityDao<Guarantor> guarantorDAO = applicationContext.getEntityDAO("guarantor");
		EntityDao<RiskControlMeasure> riskControlMeasureDAO = applicationContext.getEntityDAO("riskControlMeasure");
		// One projectId equality condition is reused for both the relation table and the risk
		// measure table, since both are filtered by the project's id.
		Condition prjCondition = new Condition("projectId", ConditionTypeEnum.EQUAL, String.valueOf(entity.getProjectId()));
		List<Condition> prjConditionGroup = new ArrayList<Condition>();
		prjConditionGroup.add(prjCondition);
		List<Guarantor> guarantorList = takeGuarantor(applicationContext, guarantorDAO, prjConditionGroup);
		List<RiskControlMeasure> riskControlMeasureList = takeControlMeasure(riskControlMeasureDAO, prjConditionGroup);
		
		// Keys put below overwrite same-named keys from toMap, which is how projectURL is replaced
		// by its prefixed form.
		Map<String, String> prjMap = entity.toMap();
		prjMap.put("guarantorList", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(guarantorList)));
		prjMap.put("riskControlMeasureList", JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(riskControlMeasureList)));
		// lendDeadlineByMonthNum 借款期限
		String lendMoneyDate = prjMap.get("lendMoneyDate");
		String lendStartDate = prjMap.get("lendStartDate");
		// lendMoneyDate is passed as day1 and lendStartDate as day2, so both terms are positive
		// when the lend date falls after the start date.
		prjMap.put("lendDeadlineByMonthNum", String.valueOf(takeDiffMonthNum(lendMoneyDate, lendStartDate)));
		// 借款期限  by day number
		prjMap.put("lendDeadlineByDayNum", String.valueOf(takeDiffDayNum(lendMoneyDate, lendStartDate)));
		// 项目详细URL路径
		String projectURL = prjMap.get("projectURL");
		// The stored projectURL is treated as a path relative to the upload URL and is joined by
		// plain string concatenation, with no separator added.
		prjMap.put("projectURL", applicationContext.getUploadURL() + projectURL);
		return prjMap;
	}

	private List<RiskControlMeasure> takeControlMeasure(EntityDao<RiskControlMeasure> riskControlMeasureDAO, List<Condition> prjConditionGroup) {
		return riskControlMeasureDAO.inquireByCondition(prjConditionGroup);
	}

	// Resolves guarantors in two queries. The project's relation rows give the guarantor ids, and
	// those ids become one IN condition on the guarantor table. The early return for no relation
	// rows keeps an IN condition from being built from an empty id list.
	private List<Guarantor> takeGuarantor(ApplicationContext applicationContext, EntityDao<Guarantor> guarantorDAO,
			List<Condition> prjConditionGroup) {
		EntityDao<ProjectGuarantorRelation> projectGuarantorRelationDAO = applicationContext.getEntityDAO("projectGuarantorRelation");
		List<ProjectGuarantorRelation> projectGuarantorRelationList = projectGuarantorRelationDAO.inquireByCondition(prjConditionGroup);
		if (projectGuarantorRelationList.isEmpty()) {
			return new ArrayList<Guarantor>(0);
		}
		List<Long> guarantorId = new ArrayList<Long>();
		for (ProjectGuarantorRelation pgr : projectGuarantorRelationList) {
			guarantorId.add(Long.valueOf(pgr.getGuarantorId()));
		}
		// ListUtils.integerList2Str turns the collected ids into the string value carried by the
		// IN condition.
		Condition guarantorIdCondition = new Condition("guarantorId", ConditionTypeEnum.IN, ListUtils.integerList2Str(guarantorId));
		List<Condition> guarantorIdConditionGroup = new ArrayList<Condition>();
		guarantorIdConditionGroup.add(guarantorIdCondition);
		return guarantorDAO.inquireByCondition(guarantorIdConditionGroup);
	}

	// 根据 day1、day2 (yyyy-MM-dd) 计算月份数
	private long takeDiffMonthNum(String day1, String day2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The parse results are discarded; these calls only check both strings, and a
		// ParseException becomes a rollback. SimpleDateFormat.parse reads from the start and
		// ignores trailing text, so a date followed by a time passes, and substring(0, 10) then
		// keeps just the date part for LocalDate.
		try {
			df.parse(day1);
			df.parse(day2);
		} catch (ParseException e) {
			throw new RollBackException("操作失败");
		}
		// Whole calendar months between the dates. For example, 2024-01-15 to 2025-01-15 gives 12
		// and to 2024-03-14 gives 1. The result is negative when day1 is earlier than day2.
		return ChronoUnit.MONTHS.between(LocalDate.parse(day2.substring(0, 10)), LocalDate.parse(day1.substring(0, 10)));
	}
	
	// 计算天数
	private long takeDiffDayNum(String day1, String day2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		long to = 0;
		long from = 0;
		try {
			// Each date parses to midnight in the default time zone, giving epoch milliseconds,
			// and a string that cannot be parsed rolls back.
			to = df.parse(day1).getTime();
			from = df.parse(day2).getTime();
		} catch (ParseException e) {
			throw new RollBackException("操作失败");
		}
		// The millisecond gap is divided by 86,400,000, the milliseconds in a day, and long
		// division truncates toward zero. For example, 2024-03-01 against 2024-01-01 gives 60, and
		// swapping them gives -60.
		return (to - from) / (1000 * 60 * 60 * 24);
	}
	
}
