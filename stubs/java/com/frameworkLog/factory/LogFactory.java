// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.frameworkLog.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {
	private static final LogFactory INSTANCE = new LogFactory();

	public static LogFactory getInstance() {
		return INSTANCE;
	}

	public Logger getLogger(Class<?> type) {
		return LoggerFactory.getLogger(type);
	}
}
