/*
 * Answers metadata questions about a SQL Server database over the base class's JDBC connection.
 * Each method builds catalog SQL as text and passes it to FunctionUtil helpers, which run it and
 * shape the rows. Names are split through NamePair, with schema_name() given as the default
 * schema, and its parts are pasted into the SQL unchanged. Tables, views, columns and keys come
 * from INFORMATION_SCHEMA, while index lookups read sys.indexes and related sys views. Keys and
 * indexes share private builders where a null table name means every table in the schema.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.jeedsql.dialect.inspector.type.NamePair;
import com.melrivex.jeedsql.dialect.inspector.util.FunctionUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.util.Map;

/**
 * SqlServer 数据库检查器。
 */
public class SqlServerInspector extends DatabaseInspector {

    protected SqlServerInspector(Connection cn) {
        super(cn);
    }

    @Override
    public String getDialectName() {
        return "SqlServer";
    }

    @Override
    public String[] getAllTables() {
        // Only base tables in the session's default schema are listed, ordered by name.
        String sql = " select table_name " + "from information_schema.tables " + "where table_type = 'BASE TABLE' " + "and table_schema = schema_name() " + "order by table_name";
        return FunctionUtil.getStringArray(cn, sql);
    }

    @Override
    public String[] getAllViews() {
        String sql = " select TABLE_NAME from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = SCHEMA_NAME() order by TABLE_NAME";
        return FunctionUtil.getStringArray(cn, sql);
    }

    @Override
    public Map<String, String> getAllViewDefinitionSql(String viewName) {
        // Maps every view in the default schema to its definition text, with no name filter.
        String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = SCHEMA_NAME()";
        return FunctionUtil.getStringMap(cn, sql);
    }

    @Override
    public Map<String, String> getViewDefinitionSqlByPattern(String pattern) {
        // Single quotes in the pattern are doubled so they stay inside the LIKE literal, so a'b
        // gives 'a''b'. The % and _ characters still act as wildcards, and null becomes the text
        // null.
        String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = SCHEMA_NAME() and TABLE_NAME like '" + String.valueOf(pattern).replace("'", "''") + "'";
        return FunctionUtil.getStringMap(cn, sql);
    }

    @Override
    public String getViewDefinitionSql(String viewName) {
        NamePair pair = new NamePair(viewName, "SCHEMA_NAME()");
        String sql = " select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = " + pair.getSchema() + " and TABLE_NAME = " + pair.getTable();
        // The schema and table parts come from the pair, and the definition is returned as one
        // string.
        return FunctionUtil.getString(cn, sql);
    }

    @Override
    public boolean objectExists(String objectName) {
        NamePair pair = new NamePair(objectName, "schema_name()");
        // Both tables and routines are searched, and union removes duplicate rows. One matching
        // row makes recordExists return true.
        String sql = " select 1 " + "from ( " + "\tselect table_name as ObjectName, table_schema as SchemaName " + "\tfrom information_schema.tables" + "\t\tunion" + "\t\tselect routine_name as ObjectName, routine_schema as SchemaName" + "\t\tfrom information_schema.routines ) T " + "where SchemaName = " + pair.getSchema() + " and ObjectName = " + pair.getTable();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean tableExists(String tableName) {
        NamePair pair = new NamePair(tableName, "schema_name()");
        // table_type 'BASE TABLE' excludes views, so a view with this name reports false.
        String sql = " select 1 from information_schema.tables where table_type = 'BASE TABLE' and table_schema = " + pair.getSchema() + " and table_name = " + pair.getTable();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean viewExists(String viewName) {
        NamePair pair = new NamePair(viewName, "schema_name()");
        // Only table_type 'VIEW' matches, so a base table with this name reports false.
        String sql = " select 1 from information_schema.tables where table_type = 'VIEW' and table_schema = " + pair.getSchema() + " and table_name = " + pair.getTable();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean indexExists(String indexName) {
        NamePair pair = new NamePair(indexName, "schema_name()");
        // The index name is matched through sys.objects and sys.schemas, so the schema checked is
        // that of the index's owning object. A match on any object in that schema gives true.
        String sql = " select 1 from sys.indexes i inner join sys.objects o on o.object_id = i.object_id inner join sys.schemas s on s.schema_id = o.schema_id where s.name = " + pair.getSchema() + " and i.name = " + pair.getTable();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean columnExists(String tableName, String columnName) {
        NamePair pair = new NamePair(tableName, "schema_name()");
        // The column name is turned into a literal by doubling single quotes; the schema and table
        // come from the pair.
        String sql = " select 1 " + "from information_schema.columns " + "where table_schema = " + pair.getSchema() + " " + "\tand table_name = " + pair.getTable() + " " + "\tand column_name = '" + String.valueOf(columnName).replace("'", "''") + "'";
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public DatabaseColumn[] getColumns(String tableName) {
        NamePair pair = new NamePair(tableName, "schema_name()");
        // SQL Server reports -1 for (max) types. The case maps that to 2147483647, the largest
        // Java int, so nvarchar(max) gives 2147483647 while nvarchar(50) stays 50.
        String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, case CHARACTER_MAXIMUM_LENGTH when -1 then 2147483647 else CHARACTER_MAXIMUM_LENGTH end as CHARACTER_MAXIMUM_LENGTH" + ", NUMERIC_PRECISION, NUMERIC_SCALE, " + "COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = " + pair.getSchema() + " and TABLE_NAME = " + pair.getTable() + " order by ORDINAL_POSITION";
        return FunctionUtil.getSingleTableColumns(cn, sql);
    }

    @Override
    public Map<String, DatabaseColumn[]> getAllColumns() {
        // This applies the same length mapping as getColumns. Sorting by table and then ordinal
        // keeps each table's columns together and in their defined order.
        String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, case CHARACTER_MAXIMUM_LENGTH when -1 then 2147483647 else CHARACTER_MAXIMUM_LENGTH end as CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT " + "from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = SCHEMA_NAME() order by TABLE_NAME, ORDINAL_POSITION";
        return FunctionUtil.getMultiTableColumns(cn, sql);
    }

    @Override
    public DatabaseKey[] getAllKeys() {
        // These are quoted literals, as getKeys needs for its in list. A null table name asks for
        // every table in the schema.
        return getKeys(null, "'PRIMARY KEY', 'UNIQUE'");
    }

    @Override
    public DatabaseKey getPrimaryKey(String tableName) {
        DatabaseKey[] keys = getKeys(tableName, "'PRIMARY KEY'");
        // Only the first returned key is used. The result is null when none is found.
        return keys.length == 0 ? null : keys[0];
    }

    @Override
    public DatabaseKey[] getUniqueKeys(String tableName) {
        return getKeys(tableName, "'UNIQUE'");
    }

    /**
     * A null tableName drops the table filter, and type selects the constraint kinds.
     */
    private DatabaseKey[] getKeys(String tableName, String type) {
        NamePair pair = new NamePair(tableName, "schema_name()");
        // The type argument is pasted into the in (...) list, so it must be quoted literals such
        // as 'PRIMARY KEY', 'UNIQUE'. Sorting keeps each key's rows adjacent, with columns in key
        // order.
        String sql = " select u.constraint_name as KeyName, u.table_name as TableName, u.column_name as ColumnName, c.constraint_type as KeyType " + "from information_schema.key_column_usage u " + "inner join information_schema.table_constraints c on c.constraint_name = u.constraint_name and c.constraint_catalog = u.constraint_catalog and c.constraint_schema = u.constraint_schema and c.table_name = u.table_name " + "where c.table_schema = " + pair.getSchema() + (tableName == null ? "" : " and c.table_name = " + pair.getTable()) + " and c.constraint_type in (" + type + ")" + " order by c.table_name, c.constraint_name, u.ordinal_position";
        return FunctionUtil.getKeys(cn, sql);
    }

    @Override
    public DatabaseIndex[] getAllIndexes() {
        return getIndexes(null);
    }

    @Override
    public DatabaseIndex[] getTableIndexes(String tableName) {
        return getIndexes(tableName);
    }

    private DatabaseIndex[] getIndexes(String tableName) {
        // A null tableName reads the indexes of every table in the schema.
        NamePair pair = new NamePair(tableName, "schema_name()");
        // sys.index_columns gives one row per index column and is joined to sys.columns for the
        // column name. is_descending_key is turned into 'D' or 'A' inside the SQL, and null is
        // passed as the callback. Ordering by table, index and key_ordinal keeps each index's rows
        // together in key order. IsPk and IsUk are the is_primary_key and is_unique_constraint
        // flags.
        String sql = " select i.name as IndexName, o.name as TableName, i.is_primary_key as IsPk, i.is_unique_constraint as IsUk, n.name as ColumnName, " + "case c.is_descending_key when 1 then 'D' else 'A' end as Direction " + "from sys.indexes i " + "inner join sys.objects o on o.object_id = i.object_id " + "inner join sys.index_columns c on c.object_id = i.object_id and c.index_id = i.index_id " + "inner join sys.columns n on n.object_id = o.object_id and n.column_id = c.column_id " + "inner join sys.schemas s on s.schema_id = o.schema_id " + "where s.name = " + pair.getSchema() + (tableName == null ? "" : " and o.name = " + pair.getTable()) + " order by o.name, i.name, c.key_ordinal";
        return FunctionUtil.getIndexes(cn, sql, null);
    }

}
