package com.privania.entity;

import com.framework.entity.pojo.Entity;

/**
 * 用户, a row of table user.
 */
public class User extends Entity {
	private long userId;
	private String userName;
	private String token;

	public String getUserName() {
		return userName;
	}

	public String getToken() {
		return token;
	}
}
