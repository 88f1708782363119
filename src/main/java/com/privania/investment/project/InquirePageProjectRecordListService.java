/*
 * Serves one page of investment records for a single project, newest first, without requiring
 * login. execute asks the projectUserRelation DAO for one page, using the filter and sort order
 * built by the two helpers. It then looks up each record's user to attach a masked display name.
 * With the records it returns a count of distinct investors, an amount total, and the total count
 * and page count from the page model.
 */
package com.privania.investment.project;

import com.privania.entity.ProjectUserRelation;
import com.privania.entity.User;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.condition.Order;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.enumeration.OrderEnum;
import com.framework.entity.pojo.PageModel;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 分页查询项目投资记录列表
 *
 */
@ServiceConfig(
		act = "inquirePageProjectRecordList",
		importantParameters = { "pageCount", "pageNo", "encryptType",  "projectId" },
		requestEncrypt = CryptEnum.SIGN, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.MAP_DATA_JSON, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.NOT_REQUIRE, 
		returnParameters = {
			"personTotalNum", "totalAmount", "recordList"
		}, 
		description = "分页查询项目投资记录列表", 
		validateParameters = { 
				@Field(fieldName = "pageCount", fieldType = FieldTypeEnum.INT, description = "分页参数"), 
				@Field(fieldName = "pageNo", fieldType = FieldTypeEnum.INT, description = "分页参数"),
				@Field(fieldName = "projectId", fieldType = FieldTypeEnum.INT, description = "项目ID"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") 
		}
)
public class InquirePageProjectRecordListService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(InquirePageProjectListService.class);
	
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		if (logger.isDebugEnabled()) {
			logger.debug("parameters={}", parameters);
		}
		// pageNo and pageCount arrive as strings and go through Integer.parseInt in the page
		// query, so a non-numeric value throws NumberFormatException before any lookup.
		String pageCount = parameters.get("pageCount");
		String pageNo = parameters.get("pageNo");
		EntityDao<ProjectUserRelation> entityDAO = applicationContext.getEntityDAO("projectUserRelation");
		List<Condition> conditionList = buildCondition(parameters);
		List<Order> orderList = buildOrder(parameters);
		PageModel entityPageModel = entityDAO.inquirePageByCondition(conditionList, Integer.parseInt(pageNo), Integer.parseInt(pageCount), orderList);
		List<ProjectUserRelation> entityList = entityPageModel.getDataList();
		// A null data list is a failure and is rolled back. An empty list is a normal result:
		// noData is reported and the method returns without setting counts or page totals.
		if (null == entityList) {
			throw new RollBackException("操作失败");
		}
		if (entityList.isEmpty()) {
			applicationContext.noData();
			return;
		}
		// 摘要数据
		Set<Long> totalNumSet = new HashSet<Long>();
		long totalAmount = 0;
		
		EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
		List<Map<String, String>> recordList = new ArrayList<Map<String, String>>(entityList.size());
		for (ProjectUserRelation prjUserRelat : entityList) {
			Map<String, String> prjUserRelatMap = prjUserRelat.toMap();
			long userId = prjUserRelat.getUserId();
			PrimaryKey pk = new PrimaryKey();
			pk.putKeyField("userId", String.valueOf(userId));
			// There is one key lookup per record, and a missing user aborts the whole page with a
			// rollback rather than skipping that row.
			User user = userDAO.inqurieByKey(pk);
			if (null == user) {
				throw new RollBackException("操作失败");
			}
			String userName = user.getUserName();
			// When userName is null or empty the token is shown instead, and it is still masked
			// below.
			if (null == userName || "".equals(userName)) {
				userName = user.getToken();
			}
			// 脱敏处理
			prjUserRelatMap.put("userName", strToDim(userName));
			recordList.add(prjUserRelatMap);
			totalNumSet.add(prjUserRelat.getUserId());
			totalAmount += prjUserRelat.getInvestmentAmount();
		}
		Map rstMap = new HashMap();
		rstMap.put("personTotalNum", String.valueOf(totalNumSet.size()));
		rstMap.put("totalAmount", String.valueOf(totalAmount));
		rstMap.put("recordList", JsonUtils.mapListToJsonArray(recordList));
		applicationContext.setMapData(rstMap);
		applicationContext.setCount(entityPageModel.getTotalCount());
		applicationContext.setTotalPage(entityPageModel.getTotalPage());
		applicationContext.success();
	}
	
	// 排序
	private List<Order> buildOrder(Map<String, String> parameters) {
		// The parameters are not read; every page is sorted by createTime descending.
		List<Order> orderList = new ArrayList<Order>(1);
		Order order = new Order("createTime", OrderEnum.DESC);
		orderList.add(order);
		return orderList;
	}
	
	private List<Condition> buildCondition(Map<String, String> parameters) {
		List<Condition> conditionList = new ArrayList<Condition>(5);
		// The raw projectId string goes into an equality condition, and it is the only filter.
		Condition condition = new Condition("projectId", ConditionTypeEnum.EQUAL, parameters.get("projectId"));
		conditionList.add(condition);
		return conditionList;
	}

	// Masks a name for display. Up to three characters become all asterisks, and longer names keep
	// only the first and last character, so "abcdef" becomes "a****f" and "abc" becomes "***".
	// Null gives "".
	private String strToDim(String str) {
		if (null == str) {
			return "";
		}
		char[] c = str.toCharArray();
		if (c.length <= 3) {
			Arrays.fill(c, '*');
		} else {
			Arrays.fill(c, 1, c.length - 1, '*');
		}
		return new String(c);
	}

}
