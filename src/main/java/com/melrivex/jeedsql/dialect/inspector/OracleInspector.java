/*
 * Answers the same inspection questions for Oracle from the current user's data dictionary views,
 * so only objects owned by the connected user are seen. Each method embeds names as quoted
 * literals via literal and passes the query to FunctionUtil on the inherited connection. The
 * column, key and index queries alias Oracle's columns to the names and positions the MySQL
 * queries use, so the same FunctionUtil readers parse both dialects. Only index columns need a
 * callback, which picks expression-based names.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.dialect.inspector.util.FunctionUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class OracleInspector extends DatabaseInspector {

	protected OracleInspector(Connection cn) {
		super(cn);
	}

	@Override
	public String getDialectName() {
		return "Oracle";
	}

	@Override
	public String[] getAllTables() {
		String sql = "select table_name from user_tables order by table_name";
		return FunctionUtil.getStringArray(this.cn, sql);
	}

	@Override
	public String[] getAllViews() {
		String sql = "select VIEW_NAME from USER_VIEWS order by VIEW_NAME";
		return FunctionUtil.getStringArray(this.cn, sql);
	}

	@Override
	public Map<String, String> getAllViewDefinitionSql(String viewName) {
		// Reads the stored TEXT of every view the user owns, paired with its name.
		String sql = "select VIEW_NAME, TEXT from USER_VIEWS";
		return FunctionUtil.getStringMap(this.cn, sql);
	}

	@Override
	public Map<String, String> getViewDefinitionSqlByPattern(String pattern) {
		// LIKE keeps % and _ as wildcards; literal only doubles quotes so the pattern stays inside
		// the literal.
		String sql = "select VIEW_NAME, TEXT from USER_VIEWS"
				+ " where VIEW_NAME like '" + literal(pattern) + "'";
		return FunctionUtil.getStringMap(this.cn, sql);
	}

	@Override
	public String getViewDefinitionSql(String viewName) {
		String sql = "select TEXT from USER_VIEWS where VIEW_NAME = '"
				+ literal(viewName) + "'";
		return FunctionUtil.getString(this.cn, sql);
	}

	@Override
	public boolean objectExists(String objectName) {
		// The escaped name is computed once and reused in three branches, so a table, a view or a
		// stored program unit under that name each counts.
		String name = literal(objectName);
		String sql = " select 1 from user_tables where table_name = '" + name + "'"
				+ " union" + " select 1 from user_views where view_name = '" + name + "'"
				+ " union" + " select 1 from user_procedures where object_name = '" + name + "'";
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean tableExists(String tableName) {
		// Names are compared exactly as given, and Oracle stores unquoted identifiers upper-case,
		// so callers must pass names in that case for these lookups to match.
		String sql = "select 1 from user_tables where table_name = '"
				+ literal(tableName) + "'";
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean viewExists(String viewName) {
		String sql = "select 1 from user_views where view_name = '"
				+ literal(viewName) + "'";
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean columnExists(String tableName, String columnName) {
		String sql = " select 1"
				+ " from user_tab_columns"
				+ " where table_name = '" + literal(tableName) + "'"
				+ " and column_name = '" + literal(columnName) + "'";
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public boolean indexExists(String indexName) {
		String sql = "select 1 from user_indexes where index_name = '"
				+ literal(indexName) + "'";
		return FunctionUtil.recordExists(this.cn, sql);
	}

	@Override
	public DatabaseColumn[] getColumns(String tableName) {
		// CLOB columns are given the fixed length 4294967295 instead of CHAR_LENGTH. The aliases
		// rename Oracle's columns to the information_schema names the MySQL query uses, so
		// getSingleTableColumns reads both dialects alike.
		String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
				+ " case DATA_TYPE when 'CLOB' then 4294967295 else CHAR_LENGTH end as CHARACTER_MAXIMUM_LENGTH,"
				+ " DATA_PRECISION as NUMERIC_PRECISION, DATA_SCALE as NUMERIC_SCALE, DATA_DEFAULT as COLUMN_DEFAULT"
				+ " from USER_TAB_COLUMNS"
				+ " where TABLE_NAME = '" + literal(tableName) + "'"
				+ " order by COLUMN_ID";
		return FunctionUtil.getSingleTableColumns(this.cn, sql);
	}

	@Override
	public Map<String, DatabaseColumn[]> getAllColumns() {
		// Uses the same mapping as getColumns without a table filter, sorted by table and then
		// COLUMN_ID so each table's columns arrive together in order.
		String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
				+ " case DATA_TYPE when 'CLOB' then 4294967295 else CHAR_LENGTH end as CHARACTER_MAXIMUM_LENGTH,"
				+ " DATA_PRECISION as NUMERIC_PRECISION, DATA_SCALE as NUMERIC_SCALE, DATA_DEFAULT as COLUMN_DEFAULT"
				+ " from USER_TAB_COLUMNS order by TABLE_NAME, COLUMN_ID";
		return FunctionUtil.getMultiTableColumns(this.cn, sql);
	}

	@Override
	public DatabaseKey[] getAllKeys() {
		// 'P' and 'U' are Oracle's constraint-type codes for primary and unique keys.
		return this.getKeys(null, "'P', 'U'");
	}

	@Override
	public DatabaseKey getPrimaryKey(String tableName) {
		DatabaseKey[] keys = this.getKeys(tableName, "'P'");
		// Returns the first key built from the ordered rows, or null when the table has no
		// primary-key constraint.
		return keys.length == 0 ? null : keys[0];
	}

	@Override
	public DatabaseKey[] getUniqueKeys(String tableName) {
		return this.getKeys(tableName, "'U'");
	}

	/**
	 * Joins constraint columns to their constraints on table and constraint name. A null tableName
	 * removes the table filter, and type is inserted as written into the IN list, so it must hold
	 * quoted codes.
	 */
	private DatabaseKey[] getKeys(String tableName, String type) {
		String sql = " select A.CONSTRAINT_NAME as KeyName, A.TABLE_NAME as TableName,"
				+ " A.COLUMN_NAME as ColumnName, B.CONSTRAINT_TYPE as KeyType"
				+ " from USER_CONS_COLUMNS A"
				+ " inner join USER_CONSTRAINTS B"
				+ " on B.TABLE_NAME = A.TABLE_NAME and B.CONSTRAINT_NAME = A.CONSTRAINT_NAME"
				+ " where B.CONSTRAINT_TYPE in (" + type + ")"
				+ (tableName == null ? "" : " and B.TABLE_NAME = '" + literal(tableName) + "'")
				+ " order by A.TABLE_NAME, A.CONSTRAINT_NAME, A.POSITION";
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
	 * IsPk and IsUk are 1 when a primary-key or unique constraint on the same table has the same
	 * name as the index. The outer join to USER_IND_EXPRESSIONS leaves ColumnExpression null for
	 * plain columns and fills it for expression-based ones, and DESCEND supplies the direction.
	 */
	public DatabaseIndex[] getIndexes(String tableName) {
		String sql = " select A.INDEX_NAME as IndexName, A.TABLE_NAME as TableName,"
				+ " case when exists ("
				+ " select * from USER_CONSTRAINTS where TABLE_NAME = A.TABLE_NAME and CONSTRAINT_NAME = A.INDEX_NAME and CONSTRAINT_TYPE = 'P'"
				+ " ) then 1 else 0 end as IsPk,"
				+ " case when exists ("
				+ " select * from USER_CONSTRAINTS where TABLE_NAME = A.TABLE_NAME and CONSTRAINT_NAME = A.INDEX_NAME and CONSTRAINT_TYPE = 'U'"
				+ " ) then 1 else 0 end as IsUk,"
				+ " A.COLUMN_NAME as ColumnName, A.DESCEND as Direction, C.COLUMN_EXPRESSION as ColumnExpression"
				+ " from USER_IND_COLUMNS A"
				+ " inner join USER_INDEXES B on B.INDEX_NAME = A.INDEX_NAME"
				+ " left outer join USER_IND_EXPRESSIONS C on C.INDEX_NAME = A.INDEX_NAME and C.COLUMN_POSITION = A.COLUMN_POSITION"
				+ (tableName == null ? "" : " where B.TABLE_NAME = '" + literal(tableName) + "'")
				+ " order by A.TABLE_NAME, A.INDEX_NAME, A.COLUMN_POSITION";
		// The callback reads positions 5, 6 and 7 (ColumnName, Direction, ColumnExpression), so
		// the select list must keep that order.
		return FunctionUtil.getIndexes(this.cn, sql, new FunctionUtil.GetIndexCallback() {
			@Override
			public void addColumn(DatabaseIndex index, ResultSet rs) throws SQLException {
				String columnName = rs.getString(5);
				String expression = rs.getString(7);
				// Double quotes are stripped from an expression, so UPPER("EMAIL") is recorded as
				// UPPER(EMAIL); an empty expression falls back to the column name.
				String name = StringUtil.isEmpty(expression) ? columnName : StringUtil.replace(expression, "\"", ""); // 通过表达式创建的索引
				index.addColumn(name, rs.getString(6));
			}
		});
	}

	/**
	 * Doubles single quotes for an Oracle literal, so it's becomes it''s; unlike the MySQL
	 * version, backslashes are left as they are, and null stays null.
	 */
	private static String literal(String value) {
		return value == null ? null : StringUtil.replace(value, "'", "''");
	}
}
