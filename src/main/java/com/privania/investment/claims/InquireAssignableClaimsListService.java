/*
 * Lists every project-user relation of the logged-in user as an assignable claims entry with its
 * project details. It queries ProjectUserRelation rows whose userId equals the session user. For
 * each row it looks up the Project by projectId and adds the project name, the amount still free
 * to assign, the project's annualized return rate, the next interest date and the lend money date.
 * The maps are returned under the key assignableClaimsList, and a null query result rolls back.
 * Both date helpers render dates as yyyy-MM-dd.
 */
package com.privania.investment.claims;

import com.privania.entity.Project;
import com.privania.entity.ProjectUserRelation;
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
import com.frameworkLog.factory.LogFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/*
 * 查询可转让债权列表
 * 
 */
@ServiceConfig(
		act = "inquireAssignableClaimsList", 
		importantParameters = { 
				"session",
				"encryptType"},
		requestEncrypt = CryptEnum.AES, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN,
		responseType = ResponseTypeEnum.MAP_DATA_LIST_JSON,
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.REQUIRE,
		returnParameters = { 
				"projectId",
				"projectName",
				"amount",
				"rawAnnualizedReturnRate",
				"nextInterestDate",
				"endTime",
				"projectUserRelationId"},
		description = "查询可转让债权列表",
		validateParameters = { 
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), 
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息") })
public class InquireAssignableClaimsListService implements Service{

	private Logger logger=LogFactory.getInstance().getLogger(InquireAssignableClaimsListService.class);
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;

		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if(logger.isDebugEnabled()){
			// session token is left out of the log
			Map<String,String> logParameters=null==parameters?null:new HashMap<String,String>(parameters);
			if(null!=logParameters)
				logParameters.remove("session");
			logger.debug("parameters={}",logParameters);
		}
		
		EntityDao<ProjectUserRelation> entityDAO = applicationContext.getEntityDAO("projectUserRelation");

		long userId = applicationContext.getUserId();

		List<Condition> conditionList = new ArrayList<Condition>(1);
		Condition condition = new Condition("userId", ConditionTypeEnum.EQUAL, String.valueOf(userId));
		conditionList.add(condition);

		// Rows are not filtered by amount, so a relation whose whole investment already sits in
		// claims still appears, with an amount of 0.
		List<ProjectUserRelation> entityList = entityDAO.inquireByCondition(conditionList);
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		
		EntityDao<Project> prjDAO=applicationContext.getEntityDAO("project");
		List<Map<String,String>> prjUserRelatMapList=new ArrayList<Map<String,String>>(entityList.size());
		for (ProjectUserRelation prjUserRelat : entityList) {
			// Starts from the relation's own fields; the puts below overwrite any field of the
			// same name and add the rest.
			Map<String,String> prjUserRelatMap=prjUserRelat.toMap();
			long projectId=prjUserRelat.getProjectId();
			PrimaryKey pk=new PrimaryKey();
			pk.putKeyField("projectId", String.valueOf(projectId));
			Project prj=prjDAO.inqurieByKey(pk);
			String projectName=prj.getProjectName();
			// The next interest date is derived from the relation's createTime, not from any
			// project date.
			String nextInterestDate=dateToNext(prjUserRelat.getCreateTime());
			prjUserRelatMap.put("projectId", String.valueOf(projectId));
			prjUserRelatMap.put("projectName", projectName);
			// The free amount is investment minus what is already placed in claims; for example,
			// 10000 invested with 3000 in claims gives 7000.
			prjUserRelatMap.put("amount", String.valueOf(prjUserRelat.getInvestmentAmount()-prjUserRelat.getClaimsAmount()));
			prjUserRelatMap.put("rawAnnualizedReturnRate", String.valueOf(prj.getAnnualizedReturnRate()));
			prjUserRelatMap.put("nextInterestDate", nextInterestDate);	
			// endTime is the project's lendMoneyDate.
			prjUserRelatMap.put("endTime", formatDate(prj.getLendMoneyDate()));
			prjUserRelatMapList.add(prjUserRelatMap);			
		}
		
		// Capacity 2 with load factor 1.0 holds the single entry without resizing.
		Map rstMap=new HashMap<String,Object>(2,1.0f);
		rstMap.put("assignableClaimsList", prjUserRelatMapList);
		applicationContext.setListMapData(rstMap);
		applicationContext.success();
	}
	
	private String formatDate(Date date){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
	
	// Returns the next date on the same day of month as the given date. It falls in the current
	// month if today's day is still before it, otherwise in the next month. For a date on the
	// 15th, today being the 10th gives the 15th of this month, while today being the 15th or the
	// 20th gives the 15th of next month.
	private String dateToNext(Date date){
		Calendar c1=Calendar.getInstance();
		c1.setTime(date);
		Calendar c2=Calendar.getInstance();
		c2.setTime(new Date());
		int month,day1,day2;
		day1=c1.get(Calendar.DAY_OF_MONTH);
		day2=c2.get(Calendar.DAY_OF_MONTH);
		if(day2<day1){
			month=c2.get(Calendar.MONTH);
		}else{
			c2.add(Calendar.MONTH, 1);
			month=c2.get(Calendar.MONTH);
		}
		// The year comes from c2, so adding a month in December has already moved c2 into the next
		// year before the month and day are set.
		c2.set(Calendar.MONTH, month);
		c2.set(Calendar.DAY_OF_MONTH, day1);
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(c2.getTime());
	}
}
