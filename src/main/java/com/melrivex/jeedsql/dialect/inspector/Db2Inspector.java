/*
 * Answers schema questions for Db2 by building SQL against the SYSCAT catalog views and passing it
 * to FunctionUtil helpers on the shared connection cn, which turn the rows into arrays, maps,
 * keys, indexes or an existence flag. Names go through NamePair with the special register 'current
 * schema' as the fallback schema, and its schema and table parts are inserted into the text
 * without added quotes. Key and index lookups each share one query builder, where a null table
 * name drops the table filter and widens the query to the whole schema.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.jeedsql.dialect.inspector.type.NamePair;
import com.melrivex.jeedsql.dialect.inspector.util.FunctionUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.util.Map;

public class Db2Inspector extends DatabaseInspector {

	/**
	 * Created by DatabaseInspector.getInstance once the connection's dialect name is Db2.
	 */
	protected Db2Inspector(Connection cn) {
		super(cn);
	}

	public String getDialectName() {
		return "Db2";
	}

	public String[] getAllTables() {
		// Type 'T' keeps only ordinary tables; getAllViews runs the same query with 'V'.
		String sql = " select TabName from syscat.tables" + " where Type = 'T'" + " and TabSchema = current schema"
				+ " order by TabName";
		return FunctionUtil.getStringArray(cn, sql);
	}

	public String[] getAllViews() {
		String sql = " select TabName from syscat.tables" + " where Type = 'V'" + " and TabSchema = current schema"
				+ " order by TabName";
		return FunctionUtil.getStringArray(cn, sql);
	}

	public Map<String, String> getAllViewDefinitionSql(String viewName) {
		String sql = " select VIEWNAME, TEXT from SYSCAT.VIEWS" + " where VIEWSCHEMA = current schema";
		return FunctionUtil.getStringMap(cn, sql);
	}

	public Map<String, String> getViewDefinitionSqlByPattern(String viewNamePattern) {
		// The pattern sits inside a LIKE literal, so % and _ act as wildcards; escapeLiteral
		// doubles quotes, e.g. O'Brien% becomes O''Brien%.
		String sql = " select VIEWNAME, TEXT from SYSCAT.VIEWS" + " where VIEWSCHEMA = current schema"
				+ " and VIEWNAME like '" + escapeLiteral(viewNamePattern) + "'";
		return FunctionUtil.getStringMap(cn, sql);
	}

	public String getViewDefinitionSql(String viewName) {
		NamePair names = new NamePair(viewName, "current schema");
		String sql = " select TEXT from SYSCAT.VIEWS" + " where VIEWSCHEMA = " + names.getSchema()
				+ " and VIEWNAME = " + names.getTable();
		return FunctionUtil.getString(cn, sql);
	}

	public Map<String, DatabaseColumn[]> getAllColumns() {
		// Catalog columns are aliased to the labels the H2 and MariaDB queries select, so the
		// shared FunctionUtil readers serve every dialect; LENGTH feeds both character length and
		// numeric precision. Sorting by TABNAME then COLNO keeps each table's columns together in
		// declared order.
		String sql = " select TABNAME as TABLE_NAME, COLNAME as COLUMN_NAME, TYPENAME as DATA_TYPE"
				+ ", LENGTH as CHARACTER_MAXIMUM_LENGTH, LENGTH as NUMERIC_PRECISION"
				+ ", SCALE as NUMERIC_SCALE, DEFAULT as COLUMN_DEFAULT"
				+ " from SYSCAT.COLUMNS where TABSCHEMA = current schema" + " order by TABNAME, COLNO";
		return FunctionUtil.getMultiTableColumns(cn, sql);
	}

	public DatabaseColumn[] getColumns(String tableName) {
		NamePair names = new NamePair(tableName, "current schema");
		String sql = " select TABNAME as TABLE_NAME, COLNAME as COLUMN_NAME, TYPENAME as DATA_TYPE"
				+ ", LENGTH as CHARACTER_MAXIMUM_LENGTH, LENGTH as NUMERIC_PRECISION"
				+ ", SCALE as NUMERIC_SCALE, DEFAULT as COLUMN_DEFAULT" + " from SYSCAT.COLUMNS where TABSCHEMA = "
				+ names.getSchema() + " and TABNAME = " + names.getTable() + " order by COLNO";
		return FunctionUtil.getSingleTableColumns(cn, sql);
	}

	public boolean objectExists(String objectName) {
		NamePair names = new NamePair(objectName, "current schema");
		// A name counts as existing if a table or view (both live in syscat.tables), a function or
		// a procedure matches in the schema.
		String sql = " select 1 from syscat.tables" + " where TabSchema = " + names.getSchema() + " and TabName = "
				+ names.getTable() + " union" + " select 1 from syscat.functions" + " where FuncSchema = "
				+ names.getSchema() + " and FuncName = " + names.getTable() + " union"
				+ " select 1 from syscat.procedures" + " where ProcSchema = " + names.getSchema() + " and ProcName = "
				+ names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean tableExists(String tableName) {
		NamePair names = new NamePair(tableName, "current schema");
		String sql = " select 1 from syscat.tables" + " where Type = 'T'" + " and TabSchema = " + names.getSchema()
				+ " and TabName = " + names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean viewExists(String viewName) {
		NamePair names = new NamePair(viewName, "current schema");
		String sql = " select 1 from syscat.tables" + " where Type = 'V'" + " and TabSchema = " + names.getSchema()
				+ " and TabName = " + names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public boolean columnExists(String tableName, String columnName) {
		NamePair names = new NamePair(tableName, "current schema");
		String sql = " select 1 from syscat.columns" + " where TabSchema = " + names.getSchema() + " and TabName = "
				+ names.getTable() + " and ColName = '" + escapeLiteral(columnName) + "'";
		return FunctionUtil.recordExists(cn, sql);
	}

	private static String escapeLiteral(String value) {
		// String.valueOf turns null into the text null, so a null name is searched as that word
		// rather than failing.
		return String.valueOf(value).replace("'", "''");
	}

	public boolean indexExists(String indexName) {
		NamePair names = new NamePair(indexName, "current schema");
		String sql = " select 1 from syscat.indexes" + " where TabSchema = " + names.getSchema() + " and IndName = "
				+ names.getTable();
		return FunctionUtil.recordExists(cn, sql);
	}

	public DatabaseKey[] getAllKeys() {
		// A null table name removes the TabName filter, so primary and unique keys of the whole
		// schema come back.
		return getKeys(null, "'P', 'U'");
	}

	public DatabaseKey getPrimaryKey(String tableName) {
		DatabaseKey[] keys = getKeys(tableName, "'P'");
		// Takes the first key only; with no primary key it returns null, which getJeedSqlTableDdl
		// checks before reading columns.
		return keys.length == 0 ? null : keys[0];
	}

	public DatabaseKey[] getUniqueKeys(String tableName) {
		return getKeys(tableName, "'U'");
	}

	private DatabaseKey[] getKeys(String tableName, String type) {
		NamePair names = new NamePair(tableName, "current schema");
		// One row per key column, joined to its constraint for the type code; ordering by table,
		// constraint name and ColSeq keeps each key's columns adjacent and in key order.
		String sql = " select u.ConstName as KeyName, u.TabName as TableName, u.ColName as ColumnName"
				+ ", c.Type as KeyType from syscat.KeyColUse u"
				+ " inner join syscat.TabConst c on c.TabSchema = u.TabSchema and c.TabName = u.TabName and c.ConstName = u.ConstName"
				+ " where c.TabSchema = " + names.getSchema() + (tableName == null ? "" : (" and c.TabName = " + names.getTable()))
				+ " and c.Type in (" + type + ")" + " order by u.TabName, u.ConstName, u.ColSeq";
		return FunctionUtil.getKeys(cn, sql);
	}

	public DatabaseIndex[] getAllIndexes() {
		return getIndexes(null);
	}

	public DatabaseIndex[] getTableIndexes(String tableName) {
		return getIndexes(tableName);
	}

	public DatabaseIndex[] getIndexes(String tableName) {
		NamePair names = new NamePair(tableName, "current schema");
		// Direction comes from ColOrder; rows sort by table, index and ColSeq so each index's
		// columns stay together in sequence.
		String sql = " select u.IndName as IndexName, i.TabName as TableName, u.ColName as ColumnName"
				+ ", u.ColOrder as Direction" + " from syscat.IndexColUse u"
				+ " inner join syscat.Indexes i on i.IndSchema = u.IndSchema and i.IndName = u.IndName"
				+ " where i.TabSchema = " + names.getSchema() + (tableName == null ? "" : (" and i.TabName = " + names.getTable()))
				+ " order by i.TabName, u.IndName, u.ColSeq";
		return FunctionUtil.getIndexes(cn, sql, null);
	}

}
