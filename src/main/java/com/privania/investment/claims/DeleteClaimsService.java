/*
 * Deletes a claims transfer owned by the logged-in user and returns its amount to the project-user
 * relation it came from. It reads claimsId from the simple map parameters and loads the claims row
 * through claimsDAO.update. It checks ownership and that nothing has been claimed, then deletes
 * the row by primary key. It then reloads the linked ProjectUserRelation and writes back its
 * claimsAmount reduced by the deleted claim's claimsAmount. Each failed step throws
 * RollBackException: 6002 for a missing row, 6000 for another user's claim and 6001 for a claim
 * already partly taken.
 */
package com.privania.investment.claims;

import com.privania.entity.Claims;
import com.privania.entity.ProjectUserRelation;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;

import java.util.HashMap;
import java.util.Map;

/*
 * 删除债权转让操作
 * 
 */
@ServiceConfig(
		act = "deleteClaims", 
		importantParameters = { 
				"session", 
				"encryptType", 
				"claimsId" },
		requestEncrypt = CryptEnum.AES, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN,
		responseType = ResponseTypeEnum.NO_DATA_JSON,
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.REQUIRE,
		description = "删除债权转让操作",
		validateParameters = { 
				@Field(fieldName = "claimsId", fieldType = FieldTypeEnum.BIG_INT, description = "债权转让id"),
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class DeleteClaimsService implements Service{

	@Override
	public void execute() {
		ApplicationContext applicationContext=ApplicationContext.CTX;
		Map<String,String> parameters=applicationContext.getSimpleMapParameters();
		EntityDao<ProjectUserRelation> prjUserRelatDAO=applicationContext.getEntityDAO("projectUserRelation");
		EntityDao<Claims> claimsDAO=applicationContext.getEntityDAO("claims");
		Map<String,String> pMap=initMap();
		pMap.put("claimsId", parameters.get("claimsId"));
		// The returned Claims supplies userId, currentClaimAmount, claimsAmount and
		// projectUserRelationId to every later step, so it must be read before the delete.
		Claims claims=claimsDAO.update(pMap);
		if(null==claims){
			throw new RollBackException("操作失败", 6002);
		}
		if(applicationContext.getUserId()!=claims.getUserId()){
			throw new RollBackException("操作失败", 6000);
		}
		// Any amount already claimed blocks deletion; only a claim whose currentClaimAmount is
		// zero or less gets past this check.
		if(claims.getCurrentClaimAmount()>0){
			throw new RollBackException("操作失败", 6001);
		}
		PrimaryKey pk=new PrimaryKey();
		pk.putKeyField("claimsId", parameters.get("claimsId"));
		boolean isDelete=claimsDAO.delete(pk);
		if(!isDelete){
			throw new RollBackException("操作失败");
		}
		pMap=initMap();
		pMap.put("projectUserRelationId", String.valueOf(claims.getProjectUserRelationId()));
		// This update carries only the relation id, and its result is read for the relation's
		// current claimsAmount.
		ProjectUserRelation prjUserRelat=prjUserRelatDAO.update(pMap);
		if(null==prjUserRelat){
			throw new RollBackException("操作失败", 6002);
		}
		long claimsAmount=claims.getClaimsAmount();
		long prjClaimsAmount=prjUserRelat.getClaimsAmount();
		// For example, a relation with claimsAmount 30000 and a deleted claim of 10000 gives
		// restAmount 20000. Writing that back raises the amount the assignable-claims list reports
		// as free by 10000.
		long restAmount=prjClaimsAmount-claimsAmount;
		pMap=initMap();
		pMap.put("claimsAmount", String.valueOf(restAmount));
		pMap.put("projectUserRelationId", String.valueOf(claims.getProjectUserRelationId()));
		ProjectUserRelation curPrjUserRelat=prjUserRelatDAO.update(pMap);
		if(null==curPrjUserRelat){
			throw new RollBackException("操作失败", 6002);
		}
		applicationContext.success();
	}
	
	// Each step starts from a fresh map so keys from the previous update call do not carry into
	// the next one.
	Map<String,String> initMap(){
		return new HashMap<String,String>();
	}
}
