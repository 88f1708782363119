// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrimaryKey {
	private final Map<String, String> keyFields = new LinkedHashMap<String, String>();

	public void putKeyField(String field, String value) {
		keyFields.put(field, value);
	}

	public Map<String, String> getKeyFields() {
		return keyFields;
	}
}
