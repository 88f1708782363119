// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.utils;

import com.framework.entity.pojo.Entity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ConverterUtils {
	public static List<Map<String, String>> toMapList(List<? extends Entity> list) {
		return list.stream().map(Entity::toMap).collect(Collectors.toList());
	}
}
