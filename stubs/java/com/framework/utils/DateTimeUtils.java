// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Now, as yyyy-MM-dd HH:mm:ss. */
	public static String currentDay() {
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
	}

	/** Today, as yyyy-MM-dd. */
	public static String currentYYYYMMDDDay() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String timestamp2Str(Timestamp timestamp) {
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(timestamp);
	}
}
