// Stand-in for the platform's sign-in service (not rebuilt here): a session is the token of a row of
// the user table, and signing in is finding that row.
package com.framework.host;

import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.Entity;

import java.util.List;
import java.util.Map;

public final class SignIn {

	/** Signs the current request in as the user whose token is the session; false when there is none. */
	public static boolean signIn(String session) {
		EntityDao<Entity> userDAO = ApplicationContext.CTX.getEntityDAO("user");
		List<Entity> users = userDAO.inquireByCondition(List.of(new Condition("token", ConditionTypeEnum.EQUAL, session)));
		if (null == users || users.isEmpty()) {
			return false;
		}
		Map<String, String> user = users.get(0).toMap();
		ApplicationContext.CTX.signIn(Long.parseLong(user.get("userId")), user.get("userName"));
		return true;
	}
}
