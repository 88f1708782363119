package com.privania;

import static java.time.temporal.ChronoUnit.DAYS;

import com.framework.context.ApplicationContext;
import com.framework.host.Host;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

/**
 * Test harness: each test starts on a fresh database privania_test, made from schema.sql and the
 * test data, and calls the jobs through the host's dispatch as a request arrives.
 */
public abstract class JobSupport {
	private static final String SERVER_URL = ApplicationContext.setting("db.url").replaceAll("[^/]*$", "");
	private static Host host;

	static {
		// One service logs its parameters at debug level, to show what reaches the log.
		System.setProperty("org.slf4j.simpleLogger.log.com.privania.investment.claims.InquireClaimsListService", "debug");
	}

	@BeforeEach
	void freshDatabase() throws Exception {
		System.setProperty("db.url", SERVER_URL + "privania_test");
		try (Connection connection = DriverManager.getConnection(SERVER_URL, ApplicationContext.setting("db.user"),
				ApplicationContext.setting("db.password")); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS privania_test");
			statement.execute("CREATE DATABASE privania_test CHARACTER SET utf8mb4");
			statement.execute("USE privania_test");
			for (String script : new String[] { "/schema.sql", "/data.sql" }) {
				try (InputStream in = JobSupport.class.getResourceAsStream(script)) {
					for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
						if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
							statement.execute(sql);
						}
					}
				}
			}
		}
		if (null == host) {
			host = new Host();
		}
	}

	/** Calls a job as a request arrives: act, encryptType and the given names and values. */
	protected static JsonObject call(String act, String... namesAndValues) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("act", act);
		parameters.put("encryptType", "1");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return new Gson().toJsonTree(host.dispatch(parameters)).getAsJsonObject();
	}

	protected static int code(JsonObject answer) {
		return answer.get("code").getAsInt();
	}

	protected static JsonObject data(JsonObject answer) {
		return answer.getAsJsonObject("data");
	}

	/** A list of the answer's data, whether the job set it as a list or as JSON text. */
	protected static JsonArray list(JsonObject data, String name) {
		JsonElement list = data.get(name);
		return list.isJsonArray() ? list.getAsJsonArray() : JsonParser.parseString(list.getAsString()).getAsJsonArray();
	}

	protected static String text(JsonElement row, String name) {
		return row.getAsJsonObject().get(name).getAsString();
	}

	/** One field of each row. */
	protected static List<String> names(JsonArray rows, String name) {
		List<String> names = new ArrayList<String>();
		for (JsonElement row : rows) {
			names.add(text(row, name));
		}
		return names;
	}

	/** The lend date of project Alpha, where the schedules end. */
	protected static LocalDate alphaLendDate() throws Exception {
		return LocalDate.parse(query("SELECT DATE(lendMoneyDate) FROM project WHERE projectId = 1"));
	}

	/** Days of each period from today to the end, months chained from today, the last one cut at the end. */
	protected static List<Long> periodDays(LocalDate end) {
		List<Long> days = new ArrayList<Long>();
		LocalDate from = LocalDate.now();
		LocalDate next = from.plusMonths(1);
		for (; next.isBefore(end); from = next, next = next.plusMonths(1)) {
			days.add(DAYS.between(from, next));
		}
		days.add(DAYS.between(from, end));
		return days;
	}

	/** The first column of the first row of a query on the test database. */
	protected static String query(String sql) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			return resultSet.next() ? resultSet.getString(1) : null;
		}
	}

	/** Changes the test data for one test. */
	protected static void update(String sql) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);
		}
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection(ApplicationContext.setting("db.url"), ApplicationContext.setting("db.user"),
				ApplicationContext.setting("db.password"));
	}
}
