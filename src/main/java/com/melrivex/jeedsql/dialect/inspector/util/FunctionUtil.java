package com.melrivex.jeedsql.dialect.inspector.util;

import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query helpers of the inspectors. Each runs the given SQL on its own statement, closes it, and
 * rethrows an SQLException as SystemException with DATABASE_OPERATION_FAILED.
 */
public class FunctionUtil {

	/**
	 * Adds the current row's column to the index. Used where the direction is not a plain column.
	 */
	public interface GetIndexCallback {
		void addColumn(DatabaseIndex index, ResultSet rs) throws SQLException;
	}

	private interface RowsReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	private static <T> T query(Connection cn, String sql, RowsReader<T> reader) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			return reader.read(rs);
		} catch (SQLException e) {
			throw new SystemException(JsqlExceptionCode.DATABASE_OPERATION_FAILED, e);
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * The first column of every row.
	 */
	public static String[] getStringArray(Connection cn, String sql) {
		return query(cn, sql, rs -> {
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return ArrayUtil.toStringArray(list);
		});
	}

	/**
	 * The first column of every row mapped to its second, in row order.
	 */
	public static Map<String, String> getStringMap(Connection cn, String sql) {
		return query(cn, sql, rs -> {
			Map<String, String> map = new LinkedHashMap<String, String>();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		});
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	public static String getString(Connection cn, String sql) {
		return query(cn, sql, rs -> rs.next() ? rs.getString(1) : null);
	}

	public static boolean recordExists(Connection cn, String sql) {
		return query(cn, sql, rs -> rs.next());
	}

	/**
	 * One column per row, read as DatabaseColumn reads it. No row gives an empty array.
	 */
	public static DatabaseColumn[] getSingleTableColumns(Connection cn, String sql) {
		return query(cn, sql, rs -> {
			List<DatabaseColumn> list = new ArrayList<DatabaseColumn>();
			while (rs.next()) {
				list.add(new DatabaseColumn(rs));
			}
			return ArrayUtil.toArray(DatabaseColumn.class, list);
		});
	}

	/**
	 * Columns grouped by table name, tables in order of first appearance.
	 */
	public static Map<String, DatabaseColumn[]> getMultiTableColumns(Connection cn, String sql) {
		Map<String, List<DatabaseColumn>> lists = new LinkedHashMap<String, List<DatabaseColumn>>();
		query(cn, sql, rs -> {
			while (rs.next()) {
				DatabaseColumn column = new DatabaseColumn(rs);
				lists.computeIfAbsent(column.getTable(), k -> new ArrayList<DatabaseColumn>()).add(column);
			}
			return null;
		});
		Map<String, DatabaseColumn[]> map = new LinkedHashMap<String, DatabaseColumn[]>();
		for (Map.Entry<String, List<DatabaseColumn>> entry : lists.entrySet()) {
			map.put(entry.getKey(), ArrayUtil.toArray(DatabaseColumn.class, entry.getValue()));
		}
		return map;
	}

	/**
	 * One row per key column (KeyName, TableName, ColumnName, KeyType). Rows of one key must be
	 * adjacent; they give one key with the columns in row order.
	 */
	public static DatabaseKey[] getKeys(Connection cn, String sql) {
		return query(cn, sql, rs -> {
			List<DatabaseKey> list = new ArrayList<DatabaseKey>();
			DatabaseKey key = null;
			while (rs.next()) {
				if (key == null || !key.getName().equals(rs.getString("KeyName"))
						|| !key.getTable().equals(rs.getString("TableName"))) {
					key = new DatabaseKey(rs);
					list.add(key);
				}
				key.addColumn(rs.getString("ColumnName"));
			}
			return ArrayUtil.toArray(DatabaseKey.class, list);
		});
	}

	/**
	 * One row per index column (IndexName, TableName, optional IsPk and IsUk, ColumnName,
	 * Direction). Rows of one index must be adjacent. Rows flagged IsPk or IsUk are skipped, so
	 * only indexes that do not back a constraint are returned. Without a callback the column is
	 * added from ColumnName and Direction.
	 */
	public static DatabaseIndex[] getIndexes(Connection cn, String sql, GetIndexCallback callback) {
		return query(cn, sql, rs -> {
			boolean hasFlags = hasColumn(rs, "IsPk");
			List<DatabaseIndex> list = new ArrayList<DatabaseIndex>();
			DatabaseIndex index = null;
			while (rs.next()) {
				String name = rs.getString("IndexName");
				String table = rs.getString("TableName");
				if (hasFlags && (rs.getInt("IsPk") != 0 || rs.getInt("IsUk") != 0)) {
					continue;
				}
				if (index == null || !index.getName().equals(name) || !index.getTable().equals(table)) {
					index = new DatabaseIndex(name, table);
					list.add(index);
				}
				if (callback == null) {
					index.addColumn(rs.getString("ColumnName"), rs.getString("Direction"));
				} else {
					callback.addColumn(index, rs);
				}
			}
			return ArrayUtil.toArray(DatabaseIndex.class, list);
		});
	}

	private static boolean hasColumn(ResultSet rs, String label) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (label.equalsIgnoreCase(md.getColumnLabel(i))) {
				return true;
			}
		}
		return false;
	}
}
