/*
 * Models a primary or unique key of a database table (name, table, kind and ordered column list),
 * built from a result-set row or from strings and then given its columns one at a time or all at
 * once.
 */
package com.melrivex.jeedsql.type;

import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.ListUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseKey {
	public static final int PRIMARY = 1;
	public static final int UNIQUE = 2;

	private String name;
	private String table;
	private int type;
	private List<String> columns;

	public DatabaseKey() {
		columns = new ArrayList<String>();
	}

	/**
	 * Reads only the current row's KeyName, TableName and KeyType values; columns start empty and
	 * must be added afterwards with addColumn or setColumns.
	 */
	public DatabaseKey(ResultSet rs) throws SQLException {
		columns = new ArrayList<String>();
		name = rs.getString("KeyName");
		table = rs.getString("TableName");
		// Only the first letter counts: "PRIMARY" gives PRIMARY and "UNIQUE" gives UNIQUE, while
		// null or any other text leaves type at 0, which matches neither constant.
		String type = rs.getString("KeyType");
		if (type != null) {
			if (type.startsWith("P")) {
				this.type = PRIMARY;
			} else if (type.startsWith("U")) {
				this.type = UNIQUE;
			}
		}
	}

	public DatabaseKey(String name, String table, String type) {
		columns = new ArrayList<String>();
		this.name = name;
		this.table = table;
		// Same first-letter rule as the ResultSet constructor.
		if (type != null) {
			if (type.startsWith("P")) {
				this.type = PRIMARY;
			} else if (type.startsWith("U")) {
				this.type = UNIQUE;
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public int getType() {
		return type;
	}

	public String[] getColumns() {
		return ArrayUtil.toStringArray(columns);
	}

	public void setColumns(String[] columns) {
		this.columns = ListUtil.toList(columns);
	}

	public void addColumn(String column) {
		columns.add(column);
	}

	@Override
	public String toString() {
		// Example: a primary key PK_ORDERS on ORDERS over ID and LINE gives "[PK]PK_ORDERS:
		// ORDERS(ID, LINE)"; a key of type 0 gets no prefix.
		StringBuilder sb = new StringBuilder();
		if (type == PRIMARY) {
			sb.append("[PK]");
		} else if (type == UNIQUE) {
			sb.append("[UK]");
		}
		sb.append(name).append(": ").append(table).append("(");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(columns.get(i));
		}
		sb.append(")");
		return sb.toString();
	}
}
