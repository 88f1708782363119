// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.utils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public final class JsonUtils {
	private static final Gson GSON = new Gson();

	public static String mapListToJsonArray(List<? extends Map<String, ?>> list) {
		return GSON.toJson(list);
	}

	public static String mapJsonToJson(Map<String, ?> map) {
		return GSON.toJson(map);
	}

	public static String toJson(Object value) {
		return GSON.toJson(value);
	}
}
