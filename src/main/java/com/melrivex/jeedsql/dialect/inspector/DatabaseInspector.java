package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.dialect.DialectUtil;
import com.melrivex.jeedsql.dialect.rule.DialectRule;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inspector of database
 */
public abstract class DatabaseInspector {
	protected Connection cn;

	/**
	 * get dialect name
	 * 
	 * @return dialect name
	 */
	public abstract String getDialectName();

	/**
	 * get all tables of current schema
	 * 
	 * @return table name array
	 */
	public abstract String[] getAllTables();

	/**
	 * get all views of current schema
	 * 
	 * @return view name array
	 */
	public abstract String[] getAllViews();

	/**
	 * get view definition sql
	 * 
	 * @param viewName
	 *            view name
	 * @return view definition sql
	 */
	public abstract String getViewDefinitionSql(String viewName);

	/**
	 * get all view definition sql by view pattern<br>
	 * key is view name and value is view definition sql
	 * 
	 * @param viewNamePattern
	 *            view name pattern in like operation format
	 * @return key is view name and value is view definition sql
	 */
	public abstract Map<String, String> getViewDefinitionSqlByPattern(String viewNamePattern);

	/**
	 * get all view definition sql<br>
	 * key is view name and value is view definition sql
	 * 
	 * @return key is view name and value is view definition sql
	 */
	public abstract Map<String, String> getAllViewDefinitionSql(String viewName);

	/**
	 * get all columns of current schema<br>
	 * key is table name and value is the columns of that table
	 * 
	 * @return key is table name and value is the columns of that table
	 */
	public abstract Map<String, DatabaseColumn[]> getAllColumns();

	/**
	 * get the columns of a certain table
	 * 
	 * @param tableName
	 *            table name like "emp" or "scott.emp"
	 * @return columns
	 */
	public abstract DatabaseColumn[] getColumns(String tableName);

	/**
	 * check if a database object exists in current schema
	 * 
	 * @param objectName
	 *            object name like 'emp'
	 * @return true or false
	 */
	public abstract boolean objectExists(String objectName);

	/**
	 * check if a table exists in current schema
	 * 
	 * @param tableName
	 *            table name like 'emp'
	 * @return true or false
	 */
	public abstract boolean tableExists(String tableName);

	/**
	 * check if a view exists in current schema
	 * 
	 * @param viewName
	 *            view name like 'eview'
	 * @return true or false
	 */
	public abstract boolean viewExists(String viewName);

	/**
	 * check if a column exists in a table
	 * 
	 * @param tableName
	 *            table name like 'emp'
	 * @param columnName
	 *            column name like 'empno'
	 * @return true or false
	 */
	public abstract boolean columnExists(String tableName, String columnName);

	/**
	 * check if an index exists
	 * 
	 * @param indexName
	 *            index name like 'undex_emp_name'
	 * @return true or false
	 */
	public abstract boolean indexExists(String indexName);

	/**
	 * get all keys(including primary key and unique keys) of current schema
	 * 
	 * @return all keys
	 */
	public abstract DatabaseKey[] getAllKeys();

	/**
	 * get primary key of the specified table
	 * 
	 * @param tableName
	 *            table name like 'emp'
	 * @return primary key
	 */
	public abstract DatabaseKey getPrimaryKey(String tableName);

	/**
	 * get unique keys of the specified table
	 * 
	 * @param tableName
	 *            table name like 'emp'
	 * @return unique keys
	 */
	public abstract DatabaseKey[] getUniqueKeys(String tableName);

	/**
	 * get all indexes of current schema
	 * 
	 * @return indexes
	 */
	public abstract DatabaseIndex[] getAllIndexes();

	/**
	 * get indexes of the specified table
	 * 
	 * @param tableName
	 *            table name like 'emp'
	 * @return indexes
	 */
	public abstract DatabaseIndex[] getTableIndexes(String tableName);

	/**
	 * get a database inspector instance
	 * 
	 * @param cn
	 *            connection
	 * @return a database inspector instance
	 */
	public static DatabaseInspector getInstance(Connection cn) {
		// The unwrapped connection is used both to detect the dialect and as the connection the
		// inspector keeps for all later queries.
		cn = DialectUtil.getRawConnection(cn);
		String dialectName = DialectUtil.getDialectName(cn);
		// Dialect names must match exactly, including case. Any name not listed here, including
		// null, throws instead of falling back to a default inspector.
		if ("Db2".equals(dialectName)) {
			return new Db2Inspector(cn);
		} else if ("H2".equals(dialectName)) {
			return new H2Inspector(cn);
		} else if ("MariaDb".equals(dialectName)) {
			return new MariaDbInspector(cn);
		} else if ("MySql".equals(dialectName)) {
			return new MySqlInspector(cn);
		} else if ("Oracle".equals(dialectName)) {
			return new OracleInspector(cn);
		} else if ("PostgreSql".equals(dialectName)) {
			return new PostgreSqlInspector(cn);
		} else if ("SqlServer".equals(dialectName)) {
			return new SqlServerInspector(cn);
		} else {
			throw new PlainSystemException("invalid dialect name: " + dialectName);
		}
	}

	protected DatabaseInspector(Connection cn) {
		this.cn = cn;
	}

	/**
	 * Does nothing by default. Subclasses may override it to prepare before inspection.
	 */
	public void initilize() {
	}

	/**
	 * True unless a dialect overrides it. MariaDbInspector returns false.
	 */
	public boolean supportDescendingIndex() {
		return true;
	}

	/**
	 * get jeedsql table DDL
	 * 
	 * @param tableName
	 *            table name
	 * @return jeedsql table DDL
	 */
	public String getJeedSqlTableDdl(String tableName) {
		// An empty column list is taken to mean the table does not exist. getColumns must
		// therefore return an empty array, not null, for a missing table.
		DatabaseColumn[] columns = getColumns(tableName);
		if (columns.length == 0) {
			throw new RuntimeException("table '" + tableName + "' not exists");
		}

		DatabaseKey primaryKey = getPrimaryKey(tableName);
		DatabaseKey[] uniqueKeys = getUniqueKeys(tableName);
		// A null primary key means no primary key clause is written at all.
		String[] pkColumns = primaryKey == null ? null : primaryKey.getColumns();
		Set<String> singleUniqueKeyColumns = new HashSet<String>();
		List<String[]> multipleUniqueKeyColumns = new ArrayList<String[]>();
		// Single-column unique keys are written inline after the column as "unique". Keys with
		// several columns become separate table-level "unique (...)" entries after the columns.
		for (DatabaseKey uk : uniqueKeys) {
			if (uk.getColumns().length == 1) {
				singleUniqueKeyColumns.add(uk.getColumns()[0]);
			} else {
				multipleUniqueKeyColumns.add(uk.getColumns());
			}
		}

		DialectRule rule = DialectRule.getInstance(getDialectName());
		StringBuilder sb = new StringBuilder(1024);
		sb.append("create table ").append(tableName).append("\n(");
		for (DatabaseColumn column : columns) {
			String name = column.getName();
			sb.append("\n\t").append(name).append(" ").append(rule.getColumnJeedSqlType(column));
			String defaultValue = rule.getColumnJeedSqlDefaultValue(column);
			if (defaultValue != null) {
				sb.append(" default ").append(defaultValue);
			}
			// Only a single-column primary key is written inline. A composite one is written after
			// the columns instead.
			if (pkColumns != null && pkColumns.length == 1 && name.equals(pkColumns[0])) {
				sb.append(" primary key");
			}
			if (singleUniqueKeyColumns.contains(name)) {
				sb.append(" unique");
			}
			// Every entry ends with a comma, including the last one. The trailing comma is
			// stripped once the whole list is built.
			sb.append(",");
		}
		if (pkColumns != null && pkColumns.length > 1) {
			sb.append("\n\tprimary key (").append(StringUtil.join(pkColumns)).append("),");
		}
		for (String[] ukColumns : multipleUniqueKeyColumns) {
			sb.append("\n\tunique (").append(StringUtil.join(ukColumns)).append("),");
		}
		// At least one column was required above, so the last character is always a comma.
		// Deleting it leaves a valid list, for example "create table emp\n(\n\tempno ...,\n\tname
		// ...\n)".
		sb.deleteCharAt(sb.length() - 1).append("\n)");
		return sb.toString();
	}

}
