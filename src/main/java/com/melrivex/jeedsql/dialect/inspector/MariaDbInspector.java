/*
 * Reuses the MySQL inspector for MariaDB, changing the dialect name, reporting no descending index
 * support, and replacing both column queries so column defaults are normalized in SQL before
 * FunctionUtil reads them.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.jeedsql.dialect.inspector.type.NamePair;
import com.melrivex.jeedsql.dialect.inspector.util.FunctionUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.sql.Connection;
import java.util.Map;

public class MariaDbInspector extends MySqlInspector {

	protected MariaDbInspector(Connection cn) {
		super(cn);
	}

	public String getDialectName() {
		return "MariaDb";
	}

	public boolean supportDescendingIndex() {
		// Overrides the base default of true.
		return false;
	}

	/** MariaDB reports no default as 'NULL' and keeps the quotes, and doubled inner quotes, of a string default. */
	private static final String COLUMN_DEFAULT = "case when COLUMN_DEFAULT = 'NULL' then null when COLUMN_DEFAULT like '''%''' then replace(substring(COLUMN_DEFAULT, 2, char_length(COLUMN_DEFAULT) - 2), '''''', '''') else COLUMN_DEFAULT end as COLUMN_DEFAULT";

	/**
	 * Tracing COLUMN_DEFAULT: a stored default 'it''s' loses its outer quotes through substring,
	 * giving it''s, then replace collapses the doubled quote to it's; the text NULL becomes a real
	 * null.
	 */
	public DatabaseColumn[] getColumns(String tableName) {
		NamePair names = new NamePair(tableName, "schema()");
		String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION"
				+ ", NUMERIC_SCALE, " + COLUMN_DEFAULT
				+ " from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = " + names.getSchema()
				+ " and TABLE_NAME = " + names.getTable() + " order by ORDINAL_POSITION";
		return FunctionUtil.getSingleTableColumns(cn, sql);
	}

	public Map<String, DatabaseColumn[]> getAllColumns() {
		String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION"
				+ ", NUMERIC_SCALE"
				+ ", " + COLUMN_DEFAULT
				+ " from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = schema()"
				+ " order by TABLE_NAME, ORDINAL_POSITION";
		return FunctionUtil.getMultiTableColumns(cn, sql);
	}

}
