package com.melrivex.jeedsql.routine.general;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>GeneralRoutine</code> supports general routines. For example, it can be used to
 * run a statement and ignore its exception.
 *
 */
public class GeneralRoutine {
	private static final Logger logger = LoggerFactory.getLogger(GeneralRoutine.class);

	/**
	 * Execute an statement and ignore exception.
	 * 
	 * @param cn
	 *            the current connection managed by JSQL
	 * @param args
	 *            routine arguments. Only one statement is supported.
	 * @return affected rows if no error, otherwise 0
	 * @throws SQLException
	 *             if the statement cannot be created
	 */
	public static int runIgnoreError(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 1) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "1",args.length);
		}

		String sql = args[0].getValue();

		Statement stmt = null;
		try {
			stmt = cn.createStatement();
			try {
				// Any Throwable from execution is swallowed, but a failure in createStatement is
				// not. Failures are visible only with trace logging enabled.
				boolean hasRs = stmt.execute(sql);
				// A result-set statement counts as 0 rows, the same as an error.
				return hasRs ? 0 : stmt.getUpdateCount();
			} catch (Throwable e) {
				logger.trace("SQL error ignored", e);
				return 0;
			}
		} finally {
			Closer.close(stmt);
		}
	}
}
