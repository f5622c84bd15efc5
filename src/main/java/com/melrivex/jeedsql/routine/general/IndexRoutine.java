package com.melrivex.jeedsql.routine.general;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;
import com.melrivex.jeedsql.type.DatabaseIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index related jeed-sql routines.
 *
 */
public class IndexRoutine {
	private static final Logger logger = LoggerFactory.getLogger(IndexRoutine.class);

	/**
	 * Create an index unless an index with the same name or the same columns already exists. Descending columns are
	 * used only if the database supports descending indexes.
	 * 
	 * @param cn
	 *            the current connection managed by JSQL
	 * @param args
	 *            routine arguments. There must be exactly three arguments: (index name, table name, columns or
	 *            descending columns separated by comma).
	 * @return 0 always
	 * @throws SQLException
	 *             if statements cannot be execute correctly
	 */
	public static int createIndexIfNotExists(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 3) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "3",args.length);
		}

		String indexName = args[0].getValue();
		String tableName = args[1].getValue();
		// Each entry is "column" or "column desc", separated by commas.
		String[] columnDefinitions = StringUtil.split(args[2].getValue(), ",");

		DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
		boolean supportDirection = inspector.supportDescendingIndex();
		DatabaseIndex index = new DatabaseIndex(indexName, tableName);
		StringBuilder sql = new StringBuilder();
		sql.append("create index ").append(indexName).append(" on ").append(tableName).append(" (");

		for (String columnDefinition : columnDefinitions) {
			// Whitespace runs are collapsed before splitting. For example, "  NAME   DESC " gives
			// ["NAME","DESC"]. Any other second word, or extra words, gives ascending.
			String[] parts = columnDefinition.replaceAll("\\s+", " ").trim().split(" ");
			String columnName = parts[0];
			// If the database has no descending indexes, desc becomes asc, both in the SQL and in
			// the index compared below.
			boolean desc = supportDirection && parts.length == 2 && parts[1].equalsIgnoreCase("desc");

			index.addColumn(new DatabaseIndex.Column(parts[0], desc));
			sql.append(columnName).append(" ").append(desc ? "desc" : "asc").append(", ");
		}
		// This removes the trailing ", " left by the loop.
		sql.delete(sql.length() - 2, sql.length()).append(")");

		// The SQL is built before the checks but only runs if both pass: no index with this name,
		// and none equal to the one built above.
		if (inspector.indexExists(indexName)) {
			logger.debug("Index already exists with the same name: {}", indexName);
			return 0;
		}

		for (DatabaseIndex idx : inspector.getTableIndexes(tableName)) {
			// A match is decided by DatabaseIndex.equals, including each column's direction as set
			// above.
			if (idx.equals(index)) {
				logger.debug("Index already exists with the same columns: {}", args[2].getValue());
				return 0;
			}
		}

		Statement stmt = null;
		try {
			stmt = cn.createStatement();
			stmt.execute(sql.toString());
		} finally {
			Closer.close(stmt);
		}

		return 0;
	}
}
