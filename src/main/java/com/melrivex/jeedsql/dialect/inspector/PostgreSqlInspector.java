/*
 * Answers metadata questions about a PostgreSQL database over the JDBC connection held by the base
 * class. Each method builds catalog SQL as text and hands it to FunctionUtil helpers, which run it
 * and shape the rows into arrays, maps, flags, or column, key and index objects. Names are split
 * through NamePair, with current_schema() given as the default schema, and its schema and table
 * parts are pasted into the SQL as they stand. Key and index reads share private builders where a
 * null table name means every table in the schema. Index column direction is parsed by a callback
 * from pg_get_indexdef text rather than read from a catalog column.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.common.basic.exception.SystemException;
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
import java.util.Map;
import java.util.regex.Pattern;

/**
 * PostgreSql 数据库检查器。
 */
public class PostgreSqlInspector extends DatabaseInspector {

    protected PostgreSqlInspector(Connection cn) {
        super(cn);
    }

    @Override
    public void initilize() {
        // Ensures the uuid-ossp extension exists, and "if not exists" lets a repeat call succeed.
        // Any SQLException from creating or running the statement is wrapped in SystemException
        // with DATABASE_OPERATION_FAILED. The statement is closed by try-with-resources either
        // way.
        try (Statement stmt = cn.createStatement()) {
            stmt.execute("create extension if not exists \"uuid-ossp\"");
        } catch (SQLException e) {
            throw new SystemException(JsqlExceptionCode.DATABASE_OPERATION_FAILED, e);
        }
    }

    @Override
    public String getDialectName() {
        return "PostgreSql";
    }

    @Override
    public String[] getAllTables() {
        // Only base tables of the current schema are listed, sorted by name. The table_type filter
        // leaves views to getAllViews.
        String sql = " select table_name " + "from information_schema.tables " + "where table_type = 'BASE TABLE' " + "and table_schema = current_schema() " + "order by table_name";
        return FunctionUtil.getStringArray(cn, sql);
    }

    @Override
    public String[] getAllViews() {
        String sql = " select TABLE_NAME from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = CURRENT_SCHEMA() order by TABLE_NAME";
        return FunctionUtil.getStringArray(cn, sql);
    }

    @Override
    public Map<String, String> getAllViewDefinitionSql(String viewName) {
        // Maps each view name in the current schema to its stored definition text, with no filter
        // on name.
        String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = CURRENT_SCHEMA()";
        return FunctionUtil.getStringMap(cn, sql);
    }

    @Override
    public Map<String, String> getViewDefinitionSqlByPattern(String pattern) {
        // Each single quote in the pattern is doubled so it stays inside the LIKE literal, so O'x
        // becomes 'O''x'. The % and _ characters keep their wildcard meaning, and a null pattern
        // becomes the text null.
        String sql = " select TABLE_NAME, VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = CURRENT_SCHEMA() and TABLE_NAME like '" + String.valueOf(pattern).replace("'", "''") + "'";
        return FunctionUtil.getStringMap(cn, sql);
    }

    @Override
    public String getViewDefinitionSql(String viewName) {
        NamePair pair = new NamePair(viewName, "CURRENT_SCHEMA()");
        // The pair's schema and table parts go into the SQL unchanged. The single view's
        // definition comes back as one string.
        String sql = " select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = " + pair.getSchema() + " and TABLE_NAME = " + pair.getTable();
        return FunctionUtil.getString(cn, sql);
    }

    @Override
    public boolean objectExists(String objectName) {
        NamePair pair = new NamePair(objectName, "current_schema()");
        // A name found among tables or routines counts, and union drops duplicate rows. One
        // matching row is enough for recordExists to report true.
        String sql = " select 1 " + "from ( " + "\tselect table_name as ObjectName, table_schema as SchemaName " + "\tfrom information_schema.tables" + "\t\tunion" + "\t\tselect routine_name as ObjectName, routine_schema as SchemaName" + "\t\tfrom information_schema.routines ) T " + "where ObjectName = " + pair.getTable() + " and SchemaName = " + pair.getSchema();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean tableExists(String tableName) {
        NamePair pair = new NamePair(tableName, "current_schema()");
        String sql = " select 1 from information_schema.tables where table_type = 'BASE TABLE' and table_name = " + pair.getTable() + " and table_schema = " + pair.getSchema();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean viewExists(String viewName) {
        NamePair pair = new NamePair(viewName, "current_schema()");
        // This is the same lookup as tableExists but with table_type 'VIEW', so a base table with
        // this name gives false.
        String sql = " select 1 from information_schema.tables where table_type = 'VIEW' and table_name = " + pair.getTable() + " and table_schema = " + pair.getSchema();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean indexExists(String indexName) {
        NamePair pair = new NamePair(indexName, "current_schema()");
        // pg_indexes is searched by index name within the schema, so the name part of the pair is
        // matched against indexname and no table is involved.
        String sql = " select 1 from pg_indexes where schemaname = " + pair.getSchema() + " and indexname = " + pair.getTable();
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public boolean columnExists(String tableName, String columnName) {
        NamePair pair = new NamePair(tableName, "current_schema()");
        // The column name becomes a quoted literal with single quotes doubled, while schema and
        // table come from the pair. A missing table simply yields false.
        String sql = " select 1 " + "from information_schema.columns " + "where table_schema = " + pair.getSchema() + " " + "\tand table_name = " + pair.getTable() + " " + "\tand column_name = '" + String.valueOf(columnName).replace("'", "''") + "'";
        return FunctionUtil.recordExists(cn, sql);
    }

    @Override
    public DatabaseColumn[] getColumns(String tableName) {
        NamePair pair = new NamePair(tableName, "current_schema()");
        // When CHARACTER_MAXIMUM_LENGTH is null, the octet length stands in under the same alias.
        // ORDINAL_POSITION keeps the columns in table order.
        String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, coalesce(CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH) as CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, " + "COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = " + pair.getSchema() + " and TABLE_NAME = " + pair.getTable() + " order by ORDINAL_POSITION";
        return FunctionUtil.getSingleTableColumns(cn, sql);
    }

    @Override
    public Map<String, DatabaseColumn[]> getAllColumns() {
        // Sorting by table and then position makes each table's columns arrive together and in
        // their defined order.
        String sql = " select TABLE_NAME, COLUMN_NAME, DATA_TYPE, coalesce(CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH) as CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT " + "from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = current_schema() order by TABLE_NAME, ORDINAL_POSITION";
        return FunctionUtil.getMultiTableColumns(cn, sql);
    }

    @Override
    public DatabaseKey[] getAllKeys() {
        // Both constraint kinds are passed as quoted literals because getKeys pastes them into its
        // in list. A null table name asks for every table in the schema.
        return getKeys(null, "'PRIMARY KEY', 'UNIQUE'");
    }

    @Override
    public DatabaseKey getPrimaryKey(String tableName) {
        DatabaseKey[] keys = getKeys(tableName, "'PRIMARY KEY'");
        // The first returned key is taken as the primary key. The result is null when the query
        // finds none.
        return keys.length == 0 ? null : keys[0];
    }

    @Override
    public DatabaseKey[] getUniqueKeys(String tableName) {
        return getKeys(tableName, "'UNIQUE'");
    }

    /**
     * A null tableName leaves out the table filter, and type picks which constraint kinds are
     * read.
     */
    private DatabaseKey[] getKeys(String tableName, String type) {
        NamePair pair = new NamePair(tableName, "current_schema()");
        // Constraints are joined on catalog, schema, table and name, because a name alone need not
        // pick out one constraint. The type argument is pasted into the in (...) list, so it must
        // already be quoted literals. The ordering keeps each key's rows together, and within a
        // key the columns follow key order.
        String sql = " select u.constraint_name as KeyName, u.table_name as TableName, u.column_name as ColumnName, c.constraint_type as KeyType " + "from information_schema.key_column_usage u " + "inner join information_schema.table_constraints c on c.constraint_name = u.constraint_name and c.constraint_catalog = u.constraint_catalog and c.constraint_schema = u.constraint_schema and c.table_name = u.table_name " + "where c.table_schema = " + pair.getSchema() + (tableName == null ? "" : " and c.table_name = " + pair.getTable()) + " and c.constraint_type in (" + type + ")" + " order by u.table_name, c.constraint_name, u.ordinal_position";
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
        // With a null tableName the query covers every index in the schema; otherwise c2.relname
        // limits it to one table.
        NamePair pair = new NamePair(tableName, "current_schema()");
        // 下面的回调读取该查询语句的第5列（索引列名）、第6列（索引定义）
        String sql = " select c1.relname as IndexName, c2.relname as TableName, " + "case when i.indisprimary then 1 else 0 end as IsPk, " + "case when exists ( " + "select * from information_schema.table_constraints c where c.table_schema = n.nspname and c.table_name = c2.relname and c.constraint_name = c1.relname and c.constraint_type = 'UNIQUE' " + ") then 1 else 0 end as IsUk, " + "a.attname as ColumnName, " + "pg_get_indexdef(c1.oid) as Direction " + "from pg_index i " + "inner join pg_class c1 on c1.oid = i.indexrelid " + "inner join pg_class c2 on c2.oid = i.indrelid " + "inner join pg_attribute a on a.attrelid = c2.oid and a.attnum = any(indkey) " + "inner join pg_namespace n on n.oid = c1.relnamespace " + "where n.nspname = " + pair.getSchema() + (tableName == null ? "" : " and c2.relname = " + pair.getTable()) + " order by c2.relname, c1.relname, array_position(i.indkey::int2[], a.attnum)";
        return FunctionUtil.getIndexes(cn, sql, new FunctionUtil.GetIndexCallback() {
            @Override
            public void addColumn(DatabaseIndex index, ResultSet rs) throws SQLException {
                String column = rs.getString(5);
                String indexDefinition = rs.getString(6);
                // 正则表达式表示列名位于列清单中（前面是左括号或逗号），前后可带双引号、后跟空白；并且列名后到DESC语句中间的字符不能存在逗号或右括号
                Pattern pattern = Pattern.compile("[(,]\\s*\"?" + Pattern.quote(column) + "\"?\\s[^,)]*\\bDESC\\b");
                String direction = pattern.matcher(indexDefinition).find() ? "DESC" : "ASC";
                index.addColumn(column, direction);
            }
        });
    }

}
