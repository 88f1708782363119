// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.context;

import com.framework.entity.dao.EntityDao;
import com.framework.entity.pojo.Entity;
import com.framework.utils.ConverterUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** What a service sees of the request that its thread serves: parameters, user, connection, answer. */
public final class ApplicationContext {
	public static final ApplicationContext CTX = new ApplicationContext();

	private static final Properties SETTINGS = loadSettings();

	private final ThreadLocal<Request> request = new ThreadLocal<Request>();

	private static final class Request {
		private final Map<String, String> parameters;
		private final Connection connection;
		private final Map<String, Object> answer = new LinkedHashMap<String, Object>();
		private long userId;
		private String userName;

		private Request(Map<String, String> parameters, Connection connection) {
			this.parameters = parameters;
			this.connection = connection;
		}
	}

	private static Properties loadSettings() {
		Properties properties = new Properties();
		try (InputStream in = ApplicationContext.class.getResourceAsStream("/application.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	/** A setting of application.properties; a system property of the same name takes its place. */
	public static String setting(String name) {
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	public void begin(Map<String, String> parameters, Connection connection) {
		request.set(new Request(parameters, connection));
	}

	public void end() {
		request.remove();
	}

	public void signIn(long userId, String userName) {
		request.get().userId = userId;
		request.get().userName = userName;
	}

	public Connection getConnection() {
		return request.get().connection;
	}

	public Map<String, Object> getAnswer() {
		return request.get().answer;
	}

	public Map<String, String> getSimpleMapParameters() {
		return request.get().parameters;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public EntityDao getEntityDAO(String entityName) {
		String className = setting("entity.package") + "." + Character.toUpperCase(entityName.charAt(0))
				+ entityName.substring(1);
		try {
			return new EntityDao(entityName, Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no entity " + entityName, e);
		}
	}

	public long getUserId() {
		return request.get().userId;
	}

	public String getUserName() {
		return request.get().userName;
	}

	public String getUploadURL() {
		return setting("upload.url");
	}

	public void setMapData(Map<String, ?> data) {
		getAnswer().put("data", data);
	}

	public void setListMapData(Map<String, ?> data) {
		getAnswer().put("data", data);
	}

	public void setEntityData(Entity entity) {
		getAnswer().put("data", entity.toMap());
	}

	public void setEntityList(List<? extends Entity> entityList) {
		getAnswer().put("data", ConverterUtils.toMapList(entityList));
	}

	public void setCount(long count) {
		getAnswer().put("count", count);
	}

	public void setTotalPage(long totalPage) {
		getAnswer().put("totalPage", totalPage);
	}

	public void success() {
		answer(0, "操作成功");
	}

	public void noData() {
		answer(1, "暂无数据");
	}

	private void answer(int code, String message) {
		getAnswer().put("code", code);
		getAnswer().put("message", message);
	}
}
