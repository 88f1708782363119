// Stand-in for the host program of the in-house framework (not served anywhere): finds the services
// by the act of their @ServiceConfig, serves them over HTTP on 127.0.0.1 and runs each request in
// one transaction. The real host's AES and SIGN are not rebuilt: requests and answers are plain text.
package com.framework.host;

import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.enumeration.LoginEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
	private static final Logger LOGGER = LoggerFactory.getLogger(Host.class);

	private final Map<String, Class<?>> services = new HashMap<String, Class<?>>();

	/** Finds the services: every class under com/privania with a @ServiceConfig. */
	public Host() throws IOException, URISyntaxException, ClassNotFoundException {
		Path root = Paths.get(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<Path> classFiles;
		try (Stream<Path> paths = Files.walk(root.resolve("com/privania"))) {
			classFiles = paths.filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList());
		}
		for (Path classFile : classFiles) {
			String name = root.relativize(classFile).toString().replace('/', '.').replaceAll("\\.class$", "");
			Class<?> type = Class.forName(name);
			if (type.isAnnotationPresent(ServiceConfig.class)) {
				services.put(type.getAnnotation(ServiceConfig.class).act(), type);
			}
		}
		LOGGER.info("{} services found", services.size());
	}

	/** Runs one request, given as its parameters, and gives the answer. */
	public Map<String, Object> dispatch(Map<String, String> parameters) {
		Class<?> type = services.get(parameters.get("act"));
		if (null == type) {
			return answer(4004, "未知的服务: " + parameters.get("act"));
		}
		ServiceConfig config = type.getAnnotation(ServiceConfig.class);
		for (String name : config.importantParameters()) {
			if (null == parameters.get(name) || parameters.get(name).isEmpty()) {
				return answer(4000, "缺少参数: " + name);
			}
		}
		try (Connection connection = DriverManager.getConnection(ApplicationContext.setting("db.url"),
				ApplicationContext.setting("db.user"), ApplicationContext.setting("db.password"))) {
			connection.setAutoCommit(false);
			ApplicationContext.CTX.begin(new HashMap<String, String>(parameters), connection);
			try {
				if (LoginEnum.REQUIRE == config.requireLogin() && !SignIn.signIn(parameters.get("session"))) {
					connection.rollback();
					return answer(4001, "未登录");
				}
				((Service) type.getDeclaredConstructor().newInstance()).execute();
				connection.commit();
				return ApplicationContext.CTX.getAnswer();
			} catch (RollBackException e) {
				connection.rollback();
				return answer(e.getCode(), e.getMessage());
			} catch (Exception e) {
				LOGGER.error("{} failed", parameters.get("act"), e);
				connection.rollback();
				return answer(RollBackException.DEFAULT_CODE, "操作失败");
			} finally {
				ApplicationContext.CTX.end();
			}
		} catch (SQLException e) {
			LOGGER.error("database unreachable", e);
			return answer(RollBackException.DEFAULT_CODE, "操作失败");
		}
	}

	private static Map<String, Object> answer(int code, String message) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", code);
		answer.put("message", message);
		return answer;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String pair : null == form || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return parameters;
	}

	/** Serves the services on 127.0.0.1 at the port of the settings; parameters as a query string or form. */
	public static void main(String[] args) throws Exception {
		Host host = new Host();
		int port = Integer.parseInt(ApplicationContext.setting("server.port"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
			parameters.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			byte[] json = JsonUtils.toJson(host.dispatch(parameters)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		LOGGER.info("serving on http://127.0.0.1:{}/", port);
	}
}
