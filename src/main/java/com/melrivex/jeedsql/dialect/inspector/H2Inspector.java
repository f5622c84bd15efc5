/*
 * Answers schema questions for H2 from INFORMATION_SCHEMA, building SQL text and handing it to
 * FunctionUtil on the shared connection cn, with SCHEMA() as the fallback schema for NamePair.
 * Column queries alias to the same labels the Db2 and MariaDB inspectors use, so the shared
 * readers turn rows into columns and indexes. Keys differ: H2 reports a constraint's columns as
 * one comma-separated list, so getKeys runs its own statement and splits that list. A null table
 * name in getKeys and getIndexes widens the query to the whole schema.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.inspector.type.NamePair;
import com.melrivex.jeedsql.dialect.inspector.util.FunctionUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class H2Inspector extends DatabaseInspector {

	protected H2Inspector(Connection cn) {
		super(cn);
	}

	public String getDialectName() {
		return "H2";
	}

	public String[] getAllTables() {
		// table_type = 'TABLE' excludes views and other object kinds.
		String sql = " select table_name from information_schema.tables" + " where table_type = 'TABLE'"
				+ " and table_schema = schema()" + " order by table_name";
		return FunctionUtil.getStringArray(cn, sql);
	}

	public String[] getAllViews() {
		String sql = " select TABLE_NAME from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = SCHEMA()"
				+ " order by TABLE_NAME";
		return FunctionUtil.getStringArray(cn, sql);
	}

	public Map<String, String> getAllViewDefinitionSql(String viewName) {
		String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = SCHEMA()";
		return FunctionUtil.getStringMap(cn, sql);
	}

	public Map<String, String> getViewDefinitionSqlByPattern(String viewNamePattern) {
		String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = SCHEMA()"
				+ " and TABLE_NAME like '" + escapeLiteral(viewNamePattern) + "'";
		return FunctionUtil.getStringMap(cn, sql);
	}

	public String getViewDefinitionSql(String viewName) {
		NamePair names = new NamePair(viewName, "SCHEMA()");
		String sql = " select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS" + " where TABLE_SCHEMA = "
				+ names.getSchema() + " and TABLE_NAME = " + names.getTable();
		return FunctionUtil.getString(cn, sql);
	}

	public boolean objectExists(String objectName) {
		NamePair names = new NamePair(objectName, "schema()");
		// Searches tables, views and function aliases at once; each branch is projected to name
		// and schema so the outer filter applies to all three.
		String sql = " select 1 from ( "
				+ "\tselect table_name as ObjectName, table_schema as SchemaName "
				+ "\tfrom information_schema.tables"
				+ "\t\tunion "
				+ "\tselect table_name as ObjectName, table_schema as SchemaName "
				+ "\tfrom information_schema.views"
				+ "\t\tunion"
				+ "\t\tselect alias_name as ObjectName, alias_schema as SchemaName"
				+ "\t\tfrom information_schema.function_aliases"
				+ " ) T where ObjectName = " + names.getTable()
				+ " and SchemaName = " + names.getSchema();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean tableExists(String tableName) {
		NamePair names = new NamePair(tableName, "schema()");
		String sql = " select 1 from information_schema.tables where table_type = 'TABLE' and table_schema = "
				+ names.getSchema() + " and table_name = " + names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean viewExists(String viewName) {
		NamePair names = new NamePair(viewName, "schema()");
		String sql = " select 1 from information_schema.views" + " where table_schema = " + names.getSchema()
				+ " and table_name = " + names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean indexExists(String indexName) {
		NamePair names = new NamePair(indexName, "schema()");
		String sql = " select 1 from information_schema.indexes" + " where table_schema = " + names.getSchema()
				+ " and index_name = " + names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean columnExists(String tableName, String columnName) {
		NamePair names = new NamePair(tableName, "schema()");
		// Only column_name is quoted and escaped; schema and table are inserted as NamePair
		// returns them.
		String sql = " select 1 from information_schema.columns"
				+ " where table_schema = " + names.getSchema()
				+ " \tand table_name = " + names.getTable()
				+ " \tand column_name = '" + escapeLiteral(columnName) + "'";
		return FunctionUtil.recordExists(cn, sql);
	}

	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	public Map<String, DatabaseColumn[]> getAllColumns() {
		// Type names are lower-cased under the DATA_TYPE label; sorting by table then
		// ORDINAL_POSITION keeps each table's columns together in declared order.
		String sql = " select TABLE_NAME, COLUMN_NAME, lower(TYPE_NAME) as DATA_TYPE, CHARACTER_MAXIMUM_LENGTH"
				+ ", NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT"
				+ " from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = SCHEMA() order by TABLE_NAME, ORDINAL_POSITION";
		return FunctionUtil.getMultiTableColumns(cn, sql);
	}

	public DatabaseColumn[] getColumns(String tableName) {
		NamePair names = new NamePair(tableName, "schema()");
		String sql = " select TABLE_NAME, COLUMN_NAME, lower(TYPE_NAME) as DATA_TYPE, CHARACTER_MAXIMUM_LENGTH"
				+ ", NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT" + " from INFORMATION_SCHEMA.COLUMNS"
				+ " where TABLE_SCHEMA = " + names.getSchema() + " and TABLE_NAME = " + names.getTable()
				+ " order by ORDINAL_POSITION";
		return FunctionUtil.getSingleTableColumns(cn, sql);
	}

	public DatabaseKey[] getAllKeys() {
		return getKeys(null, "'PRIMARY KEY', 'UNIQUE'");
	}

	public DatabaseKey getPrimaryKey(String tableName) {
		DatabaseKey[] keys = getKeys(tableName, "'PRIMARY KEY'");
		return keys.length == 0 ? null : keys[0];
	}

	public DatabaseKey[] getUniqueKeys(String tableName) {
		return getKeys(tableName, "'UNIQUE'");
	}

	private DatabaseKey[] getKeys(String tableName, String type) {
		NamePair names = new NamePair(tableName, "schema()");
		// Returns one row per constraint, not per column, with all its column names packed into
		// column_list.
		String sql = " select constraint_name as KeyName, table_name as TableName, column_list as ColumnList"
				+ ", constraint_type as KeyType from information_schema.constraints" + " where table_schema = "
				+ names.getSchema() + (tableName == null ? "" : (" and table_name = " + names.getTable()))
				+ " and constraint_type in (" + type + ")" + " order by table_name, constraint_name";
		// Statement and result set are closed together in finally, whether the loop completes or
		// throws.
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			List<DatabaseKey> list = new ArrayList<>();
			while (rs.next()) {
				// Builds the key from the current row, then sets its columns by splitting
				// ColumnList on commas, e.g. ID,NAME gives two columns.
				DatabaseKey key = new DatabaseKey(rs);
				key.setColumns(StringUtil.split(rs.getString("ColumnList"), ","));
				list.add(key);
			}
			return ArrayUtil.toArray(DatabaseKey.class, list);
		} catch (SQLException e) {
			// SQLException is rethrown unchecked as SystemException with
			// DATABASE_OPERATION_FAILED, keeping the cause.
			throw new SystemException(JsqlExceptionCode.DATABASE_OPERATION_FAILED, e);
		} finally {
			Closer.close(stmt, rs);
		}
	}

	public DatabaseIndex[] getAllIndexes() {
		return getIndexes(null);
	}

	public DatabaseIndex[] getTableIndexes(String tableName) {
		return getIndexes(tableName);
	}

	public DatabaseIndex[] getIndexes(String tableName) {
		NamePair names = new NamePair(tableName, "schema()");
		// IsPk is 1 for the primary key's index; IsUk is 1 only for a unique index the database
		// generated, so a unique index created directly gets 0. Rows sort by table, index and
		// ordinal position so each index's columns are adjacent and ordered.
		String sql = " select index_name as IndexName, table_name as TableName"
				+ ", case when primary_key then 1 else 0 end as IsPk"
				+ ", case when index_type_name = 'UNIQUE INDEX' and IS_GENERATED then 1 else 0 end as IsUk"
				+ ", column_name as ColumnName, asc_or_desc as Direction" + " from information_schema.indexes"
				+ " where table_schema = " + names.getSchema()
				+ (tableName == null ? "" : (" and table_name = " + names.getTable())) + " order by table_name"
				+ ", index_name, ordinal_position";
		return FunctionUtil.getIndexes(cn, sql, null);
	}

}
