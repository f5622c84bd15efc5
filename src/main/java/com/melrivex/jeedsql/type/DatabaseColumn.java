package com.melrivex.jeedsql.type;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseColumn {
	private String table;
	private String name;
	private String type;
	private long length;
	private int precision;
	private int scale;
	private String defaultValue;

	/**
	 * Reads the current row's TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,
	 * NUMERIC_PRECISION, NUMERIC_SCALE and COLUMN_DEFAULT, in that order (Oracle streams its LONG
	 * default last). The type is lowercased, and null numbers read as 0.
	 */
	public DatabaseColumn(ResultSet rs) throws SQLException {
		table = rs.getString("TABLE_NAME");
		name = rs.getString("COLUMN_NAME");
		type = rs.getString("DATA_TYPE");
		type = type == null ? null : type.toLowerCase();
		length = rs.getLong("CHARACTER_MAXIMUM_LENGTH");
		precision = rs.getInt("NUMERIC_PRECISION");
		scale = rs.getInt("NUMERIC_SCALE");
		defaultValue = rs.getString("COLUMN_DEFAULT");
	}

	public String getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * A long, because large text types report lengths such as 4294967295.
	 */
	public long getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
