// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.pojo;

import com.framework.utils.DateTimeUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Base of the entities: a table row whose columns are the private fields of the subclass, in order. */
public abstract class Entity {

	/** Every field as a String (dates as yyyy-MM-dd HH:mm:ss, null stays null). */
	public Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Field field : fields(getClass())) {
			Object value;
			try {
				value = field.get(this);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (value instanceof Date) {
				value = new SimpleDateFormat(DateTimeUtils.DATE_TIME_FORMAT).format((Date) value);
			}
			map.put(field.getName(), null == value ? null : String.valueOf(value));
		}
		return map;
	}

	/** The columns of an entity class; the first one is the primary key. */
	public static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}
}
