/*
 * Serves a web request that returns the full detail of one investment project, identified by its
 * projectId parameter. execute loads the project row and aborts with RollBackException when none
 * exists, then hands the entity to buildResultMap. buildResultMap reuses one projectId equality
 * condition for the guarantor-relation, risk-control, mortgage and project-document queries, and
 * then fetches mortgage documents by the IDs of the mortgages found. Each related list is stored
 * as a JSON array string in the project's flat string map, along with loan terms in months and
 * days computed from two date fields and a project URL prefixed with the upload URL.
 */
package com.privania.investment.project;

import com.privania.entity.Guarantor;
import com.privania.entity.Mortgage;
import com.privania.entity.MortgageDocument;
import com.privania.entity.Project;
import com.privania.entity.ProjectDocument;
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
 * 
 * 查询项目详细内容
 */
@ServiceConfig(act = "inquireProjectByIdAndSession", importantParameters = {
    "session", "encryptType", "projectId"}, requestEncrypt = CryptEnum.AES,
    parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES,
    responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB,
    returnParameters = {"projectId","projectName","lendMoneyDate","lendMoneyWay","annualizedReturnRate",
    "loadMoneyAmount","loadMoneyProgress","currentLoadMoneyAmount","needLoadMoneyAmount","minLendMoneyAmount",
    "minIncreamentAmount","projectStatus","lendStartDate","effectiveStartTime","effectiveEndTime","projectDesc",
    "createTime","guarantorList","projectURL","riskControlMeasureList","mortgageList","projectDocumentList",
    "mortgageDocumentList","projectCode","guarantorAdvice","lendDeadlineByMonthNum","companyCredit",
    "companyBackground","companyInfo","companyOperatingStatus","lendDeadlineByDayNum"},
    description = "查询项目详细内容",
    validateParameters = {@Field(fieldName = "projectId", fieldType = FieldTypeEnum.BIG_INT, description = "项目id"),
    @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session类型"),
    @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")})
public class InquireProjectByIdAndSessionService implements Service {
  
  private Logger logger = LogFactory.getInstance().getLogger(
      InquireProjectByIdAndSessionService.class);
  
  // Reads its parameters as a simple string map from the shared ApplicationContext.CTX and writes
  // its answer back into that same context, returning nothing itself.
  public void execute() {
    
    ApplicationContext applicationContext = ApplicationContext.CTX;
    
    Map<String, String> parameters = applicationContext.getSimpleMapParameters();
    if (logger.isDebugEnabled()) {
      // session 不写入日志
      logger.debug("projectId={}", parameters.get("projectId"));
    }
    
    PrimaryKey primaryKey = new PrimaryKey();
    String projectId = parameters.get("projectId");
    primaryKey.putKeyField("projectId", String.valueOf(projectId));
    
    EntityDao<Project> entityDAO = applicationContext.getEntityDAO("project");
    // A missing project aborts with RollBackException before any result data is set, so the caller
    // gets the failure message rather than an empty map.
    Project entity = entityDAO.inqurieByKey(primaryKey);
    if (null == entity) {
      throw new RollBackException("操作失败");
    }
    // The result map is stored before success() is called, so the success state is only reached
    // once every related query and date calculation has finished without throwing.
    applicationContext.setMapData(buildResultMap(applicationContext, entity));
    applicationContext.success();
    
  }
  
  // Builds a String-to-String map from the project's own fields and adds the related records and
  // derived values under the keys listed in returnParameters; any RollBackException from a date
  // helper propagates out of this method.
  private Map<String, String> buildResultMap(ApplicationContext applicationContext, Project entity) {
    EntityDao<Guarantor> guarantorDAO = applicationContext.getEntityDAO("guarantor");
    EntityDao<RiskControlMeasure> riskControlMeasureDAO = applicationContext
        .getEntityDAO("riskControlMeasure");
    EntityDao<Mortgage> mortgageDAO = applicationContext.getEntityDAO("mortgage");
    EntityDao<ProjectDocument> projectDocDAO = applicationContext.getEntityDAO("projectDocument");
    
    // The condition uses the id read back from the loaded entity, and this one-element list is
    // passed unchanged to every project-scoped query below.
    Condition prjCondition = new Condition("projectId", ConditionTypeEnum.EQUAL,
        String.valueOf(entity.getProjectId()));
    List<Condition> prjConditionGroup = new ArrayList<Condition>(1);
    prjConditionGroup.add(prjCondition);
    
    // Guarantors are not linked by projectId directly; they are reached through the
    // projectGuarantorRelation rows that match the condition.
    List<Guarantor> guarantorList = takeGuarantor(applicationContext, guarantorDAO,
        prjConditionGroup);
    List<RiskControlMeasure> riskControlMeasureList = takeControlMeasure(riskControlMeasureDAO,
        prjConditionGroup);
    List<Mortgage> mortgageList = takeMortgage(mortgageDAO, prjConditionGroup);
    // 需要抵押物文件
    List<MortgageDocument> mortgageDocList = takeMortgageDoc(applicationContext, mortgageList);
    List<ProjectDocument> projectDocumentList = takeProjectDocument(projectDocDAO, prjConditionGroup);
    
    // Because the map holds only strings, each related list is converted to a list of maps and
    // then serialised into a single JSON array string per key.
    Map<String, String> prjMap = entity.toMap();
    prjMap.put("guarantorList", JsonUtils.mapListToJsonArray(ConverterUtils
        .toMapList(guarantorList)));
    prjMap.put("riskControlMeasureList", JsonUtils.mapListToJsonArray(ConverterUtils
        .toMapList(riskControlMeasureList)));
    prjMap.put("mortgageList", JsonUtils
        .mapListToJsonArray(ConverterUtils.toMapList(mortgageList)));
    prjMap.put("mortgageDocumentList", JsonUtils.mapListToJsonArray(ConverterUtils
        .toMapList(mortgageDocList)));
    
    prjMap.put("projectDocumentList", JsonUtils.mapListToJsonArray(ConverterUtils
        .toMapList(projectDocumentList)));
    String lendMoneyDate =prjMap.get("lendMoneyDate");// yyyy-MM-dd
    String lendStartDate = prjMap.get("lendStartDate");// yyyy-MM-dd
    // Both deadlines measure from lendStartDate to lendMoneyDate; for example, start 2024-03-10
    // and lend date 2024-09-09 give 5 whole months and 183 days.
    prjMap.put("lendDeadlineByMonthNum",String.valueOf(takeDiffMonthNum(lendMoneyDate, lendStartDate)));
    prjMap.put("lendDeadlineByDayNum",String.valueOf(takeDiffDayNum(lendMoneyDate, lendStartDate)));
    String projectURL = prjMap.get("projectURL");
    // The stored projectURL is joined to the upload URL prefix by plain string concatenation, so
    // the response carries the prefixed form.
    prjMap.put("projectURL",applicationContext.getUploadURL() + projectURL );
   
    return prjMap;
  }
  
  // 需要是项目文件
  private List<ProjectDocument> takeProjectDocument(EntityDao<ProjectDocument> projectDocDAO,
      List<Condition> prjConditionGroup) {
    // Returns the project documents whose projectId matches the shared condition.
    return projectDocDAO.inquireByCondition(prjConditionGroup);
  }
  
  private List<Mortgage> takeMortgage(EntityDao<Mortgage> mortgageDAO,
      List<Condition> prjConditionGroup) {
    // Returns the mortgages whose projectId matches the shared condition; their IDs drive the
    // mortgage-document lookup.
    return mortgageDAO.inquireByCondition(prjConditionGroup);
  }
  
  private List<RiskControlMeasure> takeControlMeasure(
      EntityDao<RiskControlMeasure> riskControlMeasureDAO, List<Condition> prjConditionGroup) {
    return riskControlMeasureDAO.inquireByCondition(prjConditionGroup);
  }
  
  private List<MortgageDocument> takeMortgageDoc(ApplicationContext applicationContext,
      List<Mortgage> mortgageList) {
    // An empty mortgage list returns an empty list without querying, so no IN condition is ever
    // built from zero IDs.
    if (null != mortgageList && mortgageList.isEmpty()) {
      return new ArrayList<MortgageDocument>(0);
    }
    // Every mortgageId is collected as a Long and passed in one IN condition, so the documents for
    // all of the project's mortgages come back from a single query.
    List<Long> mIds = new ArrayList<Long>(mortgageList.size());
    for (Mortgage m : mortgageList) {
      mIds.add(Long.valueOf(m.getMortgageId()));
    }
    Condition mCndt = new Condition("mortgageId", ConditionTypeEnum.IN, ListUtils
        .integerList2Str(mIds));
    List<Condition> mCndtList = new ArrayList<Condition>(1);
    mCndtList.add(mCndt);
    
    EntityDao<MortgageDocument> mortgageDocDAO = applicationContext
        .getEntityDAO("mortgageDocument");
    return mortgageDocDAO.inquireByCondition(mCndtList);
  }
  
  private List<Guarantor> takeGuarantor(ApplicationContext applicationContext,
      EntityDao<Guarantor> guarantorDAO, List<Condition> prjConditionGroup) {

    EntityDao<ProjectGuarantorRelation> projectGuarantorRelationDAO = applicationContext
        .getEntityDAO("projectGuarantorRelation");
    List<ProjectGuarantorRelation> projectGuarantorRelationList = projectGuarantorRelationDAO
        .inquireByCondition(prjConditionGroup);
    
    // With no relation rows the guarantor query is skipped, which keeps an empty IN list from
    // being built.
    if (projectGuarantorRelationList.isEmpty()) {
      return new ArrayList<Guarantor>(0);
    }
    
    // Every relation row contributes its guarantorId, and the guarantors are then fetched in one
    // IN query on the guarantor DAO passed in by the caller.
    List<Long> guarantorId = new ArrayList<Long>();
    for (ProjectGuarantorRelation pgr : projectGuarantorRelationList) {
      guarantorId.add(Long.valueOf(pgr.getGuarantorId()));
    }
    // 查询具体的担保人
    Condition guarantorIdCondition = new Condition("guarantorId", ConditionTypeEnum.IN, ListUtils
        .integerList2Str(guarantorId));
    List<Condition> guarantorIdConditionGroup = new ArrayList<Condition>();
    guarantorIdConditionGroup.add(guarantorIdCondition);
    return guarantorDAO.inquireByCondition(guarantorIdConditionGroup);
  }
  
  // Returns the number of whole months from day2 to day1. The SimpleDateFormat parses serve only
  // as a format check that turns unparseable input into RollBackException; the count itself comes
  // from the first ten characters of each string read as a LocalDate.
  private long takeDiffMonthNum(String day1, String day2) {// yyyy-MM-dd
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    try {
      df.parse(day1);
      df.parse(day2);
    } catch (ParseException e) {
      throw new RollBackException("操作失败");
    }
    // Whole calendar months, so 2024-01-15 to 2025-01-15 gives 12 and to 2024-02-14 gives 0;
    // the result is negative when day1 is earlier than day2.
    return ChronoUnit.MONTHS.between(LocalDate.parse(day2.substring(0, 10)), LocalDate.parse(day1.substring(0, 10)));
  }
  // Returns the number of days from day2 to day1. Both strings are parsed to midnight in the
  // default time zone, and the millisecond difference is then converted to days; unparseable input
  // throws RollBackException.
  private long takeDiffDayNum(String day1, String day2) {// yyyy-MM-dd
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    long to;
    long from;
    try {
      to = df.parse(day1).getTime();
      from = df.parse(day2).getTime();
    } catch (ParseException e) {
      throw new RollBackException("操作失败");
    }
    // 86400000 is the number of milliseconds in a day, and long division truncates toward zero, so
    // a negative span such as 2024-09-09 to 2024-03-10 gives -183.
    return ((to - from) / 86400000L);
  }
}
