// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.dao;

import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.condition.Order;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.pojo.Entity;
import com.framework.entity.pojo.PageModel;
import com.framework.entity.pojo.PrimaryKey;
import com.framework.utils.DateTimeUtils;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the table named as the entity, on the connection of the current request. Each
 * call that meets an SQL error logs it and answers null (false, -1), so that its caller rolls back.
 */
public class EntityDao<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(EntityDao.class);

	private final String table;
	private final Class<T> type;
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
	private final String key;

	public EntityDao(String table, Class<T> type) {
		this.table = table;
		this.type = type;
		for (Field field : Entity.fields(type)) {
			fields.put(field.getName(), field);
		}
		this.key = fields.keySet().iterator().next();
	}

	/** Inserts the entries of the map that are fields of the entity; returns the stored row. */
	public T insert(Map<String, String> values) {
		List<String> columns = columns(values, null);
		List<Object> params = params(columns, values);
		String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		try (PreparedStatement statement = prepare(sql, params, Statement.RETURN_GENERATED_KEYS)) {
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			return byKey(keys.getString(1), "");
		} catch (SQLException e) {
			return failed(sql, e, null);
		}
	}

	/** Sets the map's fields on the row of its key, then reads that row back and locks it. */
	public T update(Map<String, String> values) {
		List<String> columns = columns(values, key);
		if (!columns.isEmpty()) {
			List<Object> params = params(columns, values);
			params.add(values.get(key));
			String sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + key + " = ?";
			try (PreparedStatement statement = prepare(sql, params, Statement.NO_GENERATED_KEYS)) {
				statement.executeUpdate();
			} catch (SQLException e) {
				return failed(sql, e, null);
			}
		}
		return byKey(values.get(key), " FOR UPDATE");
	}

	public boolean delete(PrimaryKey primaryKey) {
		List<Object> params = new ArrayList<Object>();
		String sql = "DELETE FROM " + table + where(keyConditions(primaryKey), params);
		try (PreparedStatement statement = prepare(sql, params, Statement.NO_GENERATED_KEYS)) {
			return statement.executeUpdate() > 0;
		} catch (SQLException e) {
			return failed(sql, e, false);
		}
	}

	public T inqurieByKey(PrimaryKey primaryKey) {
		List<T> rows = inquireByCondition(keyConditions(primaryKey));
		return null == rows || rows.isEmpty() ? null : rows.get(0);
	}

	public T inqurieNoCacheByKey(PrimaryKey primaryKey) {
		return inqurieByKey(primaryKey);
	}

	public List<T> inquireByCondition(List<Condition> conditions) {
		return inquireByCondition(conditions, Collections.<Order>emptyList());
	}

	public List<T> inquireNoCacheByCondition(List<Condition> conditions) {
		return inquireByCondition(conditions);
	}

	public List<T> inquireByCondition(List<Condition> conditions, List<Order> orders) {
		List<Object> params = new ArrayList<Object>();
		return select(where(conditions, params) + orderBy(orders), params);
	}

	public PageModel<T> inquirePageByCondition(List<Condition> conditions, int pageNo, int pageCount) {
		return inquirePageByCondition(conditions, pageNo, pageCount, Collections.<Order>emptyList());
	}

	/** Page pageNo (from 1) of pageCount rows, with the count of all matching rows and of pages. */
	public PageModel<T> inquirePageByCondition(List<Condition> conditions, int pageNo, int pageCount,
			List<Order> orders) {
		List<Object> params = new ArrayList<Object>();
		String where = where(conditions, params);
		List<Map<String, String>> count = query("SELECT COUNT(*) total FROM " + table + where, params);
		if (null == count) {
			return new PageModel<T>(null, 0, 0);
		}
		long totalCount = Long.parseLong(count.get(0).get("total"));
		params.add((pageNo - 1) * pageCount);
		params.add(pageCount);
		List<T> rows = select(where + orderBy(orders) + " LIMIT ?, ?", params);
		return new PageModel<T>(rows, totalCount, (totalCount + pageCount - 1) / pageCount);
	}

	/** Rows of any query, each as column label to String. */
	public List<Map<String, String>> executeQueryBySql(String[] tables, String sql, String[] params,
			Map<String, String> data) {
		return query(sql, Arrays.asList((Object[]) params));
	}

	/** Whether the statement matched any row. */
	public boolean executeUpdateBySql(String[] tables, String sql, String[] params, Map<String, String> data) {
		return executeUpdateBySqlAndTakeRows(tables, sql, params, data) > 0;
	}

	/** The count of rows the statement matched, -1 on error. */
	public int executeUpdateBySqlAndTakeRows(String[] tables, String sql, String[] params, Map<String, String> data) {
		try (PreparedStatement statement = prepare(sql, Arrays.asList((Object[]) params), Statement.NO_GENERATED_KEYS)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			return failed(sql, e, -1);
		}
	}

	private T byKey(String keyValue, String lock) {
		List<Object> params = new ArrayList<Object>();
		List<T> rows = select(where(List.of(new Condition(key, ConditionTypeEnum.EQUAL, keyValue)), params) + lock,
				params);
		return null == rows || rows.isEmpty() ? null : rows.get(0);
	}

	private List<T> select(String tail, List<Object> params) {
		String sql = "SELECT * FROM " + table + tail;
		try (PreparedStatement statement = prepare(sql, params, Statement.NO_GENERATED_KEYS);
				ResultSet resultSet = statement.executeQuery()) {
			List<T> rows = new ArrayList<T>();
			while (resultSet.next()) {
				T row = type.getDeclaredConstructor().newInstance();
				for (Field field : fields.values()) {
					field.set(row, read(resultSet, field));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			return failed(sql, e, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Map<String, String>> query(String sql, List<Object> params) {
		try (PreparedStatement statement = prepare(sql, params, Statement.NO_GENERATED_KEYS);
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			while (resultSet.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), resultSet.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			return failed(sql, e, null);
		}
	}

	private Object read(ResultSet resultSet, Field field) throws SQLException {
		String column = field.getName();
		Class<?> fieldType = field.getType();
		if (long.class == fieldType) {
			return resultSet.getLong(column);
		} else if (int.class == fieldType) {
			return resultSet.getInt(column);
		} else if (double.class == fieldType) {
			return resultSet.getDouble(column);
		} else if (Date.class == fieldType) {
			return resultSet.getTimestamp(column);
		}
		return resultSet.getString(column);
	}

	private PreparedStatement prepare(String sql, List<Object> params, int generatedKeys) throws SQLException {
		PreparedStatement statement = ApplicationContext.CTX.getConnection().prepareStatement(sql, generatedKeys);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}

	private <R> R failed(String sql, SQLException e, R answer) {
		LOGGER.error("{} failed on {}: {}", table, sql, e.getMessage());
		return answer;
	}

	/** The map's keys that are fields of the entity, but the one left out. */
	private List<String> columns(Map<String, String> values, String leftOut) {
		List<String> columns = new ArrayList<String>();
		for (String name : values.keySet()) {
			if (fields.containsKey(name) && !name.equals(leftOut)) {
				columns.add(name);
			}
		}
		return columns;
	}

	/** The values of those columns, bound as they go. */
	private List<Object> params(List<String> columns, Map<String, String> values) {
		List<Object> params = new ArrayList<Object>();
		for (String column : columns) {
			params.add(value(column, values.get(column)));
		}
		return params;
	}

	private List<Condition> keyConditions(PrimaryKey primaryKey) {
		List<Condition> conditions = new ArrayList<Condition>();
		for (Map.Entry<String, String> keyField : primaryKey.getKeyFields().entrySet()) {
			conditions.add(new Condition(keyField.getKey(), ConditionTypeEnum.EQUAL, keyField.getValue()));
		}
		return conditions;
	}

	/** field op ?, joined by AND; an OR condition is joined by OR to the next one, in parentheses. */
	private String where(List<Condition> conditions, List<Object> params) {
		StringBuilder sql = new StringBuilder();
		boolean previousOr = false;
		for (Condition condition : conditions) {
			sql.append(sql.length() == 0 ? " WHERE " : previousOr ? " OR " : " AND ");
			if (condition.isOr() && !previousOr) {
				sql.append('(');
			}
			sql.append(condition.getField()).append(' ').append(condition.getType().getOperator()).append(' ');
			if (ConditionTypeEnum.IN == condition.getType()) {
				String[] values = condition.getValue().split(",");
				sql.append('(').append(String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
				for (String value : values) {
					params.add(value(condition.getField(), value.trim()));
				}
			} else {
				sql.append('?');
				params.add(value(condition.getField(), condition.getValue()));
			}
			if (!condition.isOr() && previousOr) {
				sql.append(')');
			}
			previousOr = condition.isOr();
		}
		return previousOr ? sql.append(')').toString() : sql.toString();
	}

	private String orderBy(List<Order> orders) {
		List<String> terms = new ArrayList<String>();
		for (Order order : orders) {
			terms.add(order.getField() + " " + order.getOrder());
		}
		return terms.isEmpty() ? "" : " ORDER BY " + String.join(", ", terms);
	}

	/** A value for a Date field is parsed and bound as a timestamp; any other is bound as it is. */
	private Object value(String field, String text) {
		if (null == text || !fields.containsKey(field) || Date.class != fields.get(field).getType()) {
			return text;
		}
		for (DateFormat format : new DateFormat[] { new SimpleDateFormat(DateTimeUtils.DATE_TIME_FORMAT),
				new SimpleDateFormat("yyyy-MM-dd"), DateFormat.getDateTimeInstance() }) {
			try {
				return new Timestamp(format.parse(text).getTime());
			} catch (ParseException e) {
				// the next format
			}
		}
		return text;
	}
}
