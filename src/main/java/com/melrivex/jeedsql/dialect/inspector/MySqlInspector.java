/*
 * Answers schema-inspection questions for MySQL by building queries against information_schema and
 * handing each query string to FunctionUtil, which runs it on the inherited connection and shapes
 * the rows into arrays, maps, columns, keys or indexes. Each name passed in is wrapped in NamePair
 * together with the SQL text schema(), and NamePair's schema and table parts are spliced into the
 * SQL without added quotes. Patterns and column names go through literal instead. Key and index
 * lookups each share one private query builder, where a null table name means every table of the
 * current schema.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.jeedsql.dialect.inspector.type.NamePair;
import com.melrivex.jeedsql.dialect.inspector.util.FunctionUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;

public class MySqlInspector extends DatabaseInspector {

	protected MySqlInspector(Connection cn) {
		super(cn);
	}

	@Override
	public String getDialectName() {
		return "MySql";
	}

	/**
	 * Reads the server's major version from JDBC metadata on every call, so a 5.7 server gives
	 * false and 8.0 gives true. A metadata failure is rethrown unchecked, so callers need not
	 * handle SQLException.
	 */
	@Override
	public boolean supportDescendingIndex() {
		try {
			DatabaseMetaData dbmd = this.cn.getMetaData();
			if (dbmd.getDatabaseMajorVersion() >= 8)
				return true;
			return false;
		} catch (SQLException err) {
			throw new RuntimeException("Failed to get metadata", err);
		}
	}

	@Override
	public String[] getAllTables() {
		// information_schema.tables lists views as well as tables, so the 'BASE TABLE' filter
		// keeps views out, and ordering by name gives a sorted array.
		String sql = " select table_name from information_schema.tables"
				+ " where table_type = 'BASE TABLE' and table_schema = schema() order by table_name";
		return FunctionUtil.getStringArray(this.cn, sql);
	}

	@Override
	public String[] getAllViews() {
		String sql = " select TABLE_NAME from INFORMATION_SCHEMA.VIEWS"
				+ " where TABLE_SCHEMA = SCHEMA() order by TABLE_NAME";
		return FunctionUtil.getStringArray(this.cn, sql);
	}

	@Override
	public Map<String, String> getAllViewDefinitionSql(String viewName) {
		// Collects every view of the current schema as name and definition pairs, with no name
		// filter in the query.
		String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS"
				+ " where TABLE_SCHEMA = SCHEMA()";
		return FunctionUtil.getStringMap(this.cn, sql);
	}

	@Override
	public Map<String, String> getViewDefinitionSqlByPattern(String pattern) {
		// The value is used as a LIKE pattern, so % and _ keep their wildcard meaning; literal
		// only escapes quotes and backslashes so the value stays inside its string literal.
		String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS"
				+ " where TABLE_SCHEMA = SCHEMA()" + " and TABLE_NAME like '" + literal(pattern) + "'";
		return FunctionUtil.getStringMap(this.cn, sql);
	}

	@Override
	public String getViewDefinitionSql(String viewName) {
		// This call passes uppercase SCHEMA() where the others pass schema(); MySQL function names
		// are case-insensitive, so both call the same function.
		NamePair pair = new NamePair(viewName, "SCHEMA()");
		String sql = " select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS"
				+ " where TABLE_SCHEMA = " + pair.getSchema() + " and TABLE_NAME = "
				+ pair.getTable();
		return FunctionUtil.getString(this.cn, sql);
	}

	@Override
	public boolean objectExists(String objectName) {
		NamePair pair = new NamePair(objectName, "schema()");
		// information_schema.tables covers views as well as base tables, and the union with
		// routines adds stored procedures and functions, so a match in any of them counts; one row
		// is enough for recordExists.
		String sql = " select 1" + " from ("
				+ " \tselect table_name as ObjectName, table_schema as SchemaName" + " \tfrom information_schema.tables"
				+ "\t\tunion" + "\t\tselect routine_name as ObjectName, routine_schema as SchemaName"
				+ "\t\tfrom information_schema.routines"
				+ " ) T" + " where SchemaName = " + pair.getSchema()
				+ " and ObjectName = " + pair.getTable();
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean tableExists(String tableName) {
		NamePair pair = new NamePair(tableName, "schema()");
		String sql = " select 1 from information_schema.tables"
				+ " where table_type = 'BASE TABLE' and table_schema = " + pair.getSchema()
				+ " and table_name = " + pair.getTable();
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean viewExists(String viewName) {
		NamePair pair = new NamePair(viewName, "schema()");
		String sql = " select 1 from information_schema.tables"
				+ " where table_type = 'VIEW' and table_schema = " + pair.getSchema()
				+ " and table_name = " + pair.getTable();
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean indexExists(String indexName) {
		NamePair pair = new NamePair(indexName, "schema()");
		// Index names are matched across every table of the schema, and statistics holds one row
		// per indexed column, so a multi-column index yields several rows, any one of which proves
		// existence.
		String sql = " select 1 from information_schema.statistics"
				+ " where table_schema = " + pair.getSchema()
				+ " and index_name = " + pair.getTable();
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean columnExists(String tableName, String columnName) {
		NamePair pair = new NamePair(tableName, "schema()");
		// Only the column name goes through literal; schema and table come from NamePair and are
		// placed in the SQL as they are.
		String sql = " select 1 from information_schema.columns"
				+ " where table_schema = " + pair.getSchema()
				+ " \tand table_name = " + pair.getTable()
				+ " \tand column_name = '" + literal(columnName) + "'";
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public Map<String, DatabaseColumn[]> getAllColumns() {
		// Ordering by table and then ordinal position keeps each table's rows together in declared
		// column order before getMultiTableColumns reads them.
		String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,"
				+ " NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS"
				+ " where TABLE_SCHEMA = schema() order by TABLE_NAME, ORDINAL_POSITION";
		return FunctionUtil.getMultiTableColumns(this.cn, sql);
	}

	@Override
	public DatabaseColumn[] getColumns(String tableName) {
		NamePair pair = new NamePair(tableName, "schema()");
		String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
				+ " CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT"
				+ " from INFORMATION_SCHEMA.COLUMNS" + " where TABLE_SCHEMA = "
				+ pair.getSchema() + " and TABLE_NAME = " + pair.getTable()
				+ " order by ORDINAL_POSITION";
		return FunctionUtil.getSingleTableColumns(this.cn, sql);
	}

	@Override
	public DatabaseKey[] getAllKeys() {
		// The constraint types are passed as already-quoted SQL literals because getKeys drops
		// them straight into an IN list.
		return this.getKeys(null, "'PRIMARY KEY', 'UNIQUE'");
	}

	@Override
	public DatabaseKey getPrimaryKey(String tableName) {
		// keys[0] is the first key built from rows ordered by constraint and column position; an
		// empty result gives null rather than an exception.
		DatabaseKey[] keys = this.getKeys(tableName, "'PRIMARY KEY'");
		return keys.length == 0 ? null : keys[0];
	}

	@Override
	public DatabaseKey[] getUniqueKeys(String tableName) {
		return this.getKeys(tableName, "'UNIQUE'");
	}

	/**
	 * Builds one query for primary and unique keys. A null tableName drops the table filter, so
	 * all tables of the current schema are read, and type must be a comma-separated list of quoted
	 * constraint types such as 'PRIMARY KEY', 'UNIQUE'.
	 */
	private DatabaseKey[] getKeys(String tableName, String type) {
		NamePair pair = new NamePair(tableName, "schema()");
		// The join also matches table_name because MySQL names every primary key PRIMARY, so
		// matching on name, catalog and schema alone would pair one table's key columns with other
		// tables' primary keys.
		String sql = " select u.constraint_name as KeyName, u.table_name as TableName, u.column_name as ColumnName,"
				+ " c.constraint_type as KeyType"
				+ " from information_schema.key_column_usage u"
				+ " inner join information_schema.table_constraints c"
				+ " on c.constraint_name = u.constraint_name and c.constraint_catalog = u.constraint_catalog and c.constraint_schema = u.constraint_schema"
				+ " and c.table_name = u.table_name"
				+ " where c.table_schema = " + pair.getSchema()
				+ (tableName == null ? "" : " and c.table_name = " + pair.getTable())
				+ " and c.constraint_type in (" + type + ")"
				+ " order by u.table_name, c.constraint_name, u.ordinal_position";
		return FunctionUtil.getKeys(this.cn, sql);
	}

	@Override
	public DatabaseIndex[] getAllIndexes() {
		return this.getIndexes(null);
	}

	@Override
	public DatabaseIndex[] getTableIndexes(String tableName) {
		return this.getIndexes(tableName);
	}

	/**
	 * Derives flags from statistics. A unique index named PRIMARY is the primary key (IsPk 1), any
	 * other unique index is a unique key (IsUk 1), and a non-unique index gets 0 for both.
	 * collation supplies the direction, A for ascending or D for descending. Sorting by table,
	 * index and seq_in_index brings each index's columns together in key order.
	 */
	private DatabaseIndex[] getIndexes(String tableName) {
		NamePair pair = new NamePair(tableName, "schema()");
		String sql = " select index_name as IndexName, table_name as TableName,"
				+ " case when non_unique = 0 and index_name = 'PRIMARY' then 1 else 0 end as IsPk,"
				+ " case when non_unique = 0 and index_name <> 'PRIMARY' then 1 else 0 end as IsUk,"
				+ " column_name as ColumnName, collation as Direction"
				+ " from information_schema.statistics"
				+ " where table_schema = " + pair.getSchema()
				+ (tableName == null ? "" : " and table_name = " + pair.getTable())
				+ " order by table_name, index_name, seq_in_index";
		// No column callback is given here; unlike the Oracle query, this select list has no
		// seventh ColumnExpression column.
		return FunctionUtil.getIndexes(this.cn, sql, null);
	}

	/**
	 * Builds a MySQL single-quoted literal by doubling backslashes so they aren't read as escapes,
	 * then doubling quotes, so ab'c\d becomes ab''c\\d; null stays null.
	 */
	private static String literal(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}
