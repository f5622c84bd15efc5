package com.melrivex.jeedsql.routine.general;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.SqlUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <code>ConditionalRoutine</code> can be used for conditional execution.
 *
 */
public class ConditionalRoutine {
	/**
	 * Execute statements if the specific statement throws an exception. Otherwise, returns affected rows of the specific
	 * statement.
	 * 
	 * @param cn
	 *            the current connection managed by JSQL
	 * @param args
	 *            routine arguments. There should be exactly 2 arguments: (statement, alternative statement(s) if the
	 *            specific statement throws an exception). You can use multiple statements if needed.
	 * @return affected rows of the alternative statements if the specific statement throws an exception. Otherwise,
	 *         affected rows of the specific statement.
	 * @throws SQLException
	 *             if statements cannot be execute correctly
	 */
	public static int runOnError(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2",args.length);
		}

		String condition = args[0].getValue();
		String sqls = args[1].getValue();

		Statement stmt = null;
		try {
			stmt = cn.createStatement();
			try {
				// Any Throwable from the condition, not only SQLException, selects the alternative
				// path. A condition that yields a result set counts as 0 rows.
				boolean hasRs = stmt.execute(condition);
				return hasRs ? 0 : stmt.getUpdateCount();
			} catch (Throwable e) {
				// The alternatives reuse the same Statement. Their errors are not caught and reach
				// the caller.
				return runSqls(stmt, sqls);
			}
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Execute statements if the specific statement executes successfully. This method returns affected rows of the
	 * specific statement and the statements.
	 * 
	 * @param cn
	 *            the current connection managed by JSQL
	 * @param args
	 *            routine arguments. There should be exactly 2 arguments: (statement, statements if the specific
	 *            statement executes successfully). You can use multiple statements if needed.
	 * @return number of affected rows of the specific statement and the statements
	 * @throws SQLException
	 *             if statements cannot be execute correctly
	 */
	public static int runOnSuccess(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2",args.length);
		}

		String condition = args[0].getValue();
		String sqls = args[1].getValue();

		Statement stmt = null;
		try {
			stmt = cn.createStatement();
			int result = 0;
			// If the condition fails, its error is swallowed, nothing else runs and 0 is returned.
			boolean success = true;
			try {
				boolean hasRs = stmt.execute(condition);
				result = hasRs ? 0 : stmt.getUpdateCount();
			} catch (Throwable e) {
				success = false;
			}
			if (success) {
				// The result is the condition's count plus the sum of each follow-up statement's
				// count.
				result += runSqls(stmt, sqls);
			}
			return result;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Execute statements if the specific query has no result. This method returns affected rows of the statements.
	 * 
	 * @param cn
	 *            the current connection managed by JSQL
	 * @param args
	 *            routine arguments. There should be exactly 2 arguments: (query, statements if the specific query has no
	 *            result). You can use multiple statements if needed.
	 * @return number of affected rows of the statements
	 * @throws SQLException
	 *             if statements cannot be execute correctly
	 */
	public static int runOnEmpty(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2",args.length);
		}

		String condition = args[0].getValue();
		String sqls = args[1].getValue();

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = cn.createStatement();
			// executeQuery needs a statement that returns rows, and its failure is not caught
			// here. Only the first row is checked.
			rs = stmt.executeQuery(condition);
			if (rs.next()) {
				return 0;
			} else {
				// Executing on the same Statement closes rs first, so rs is already closed when it
				// is closed again in finally.
				return runSqls(stmt, sqls);
			}
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * Execute statements if the specific query has result. This method returns affected rows of the statements.
	 * 
	 * @param cn
	 *            the current connection managed by JSQL
	 * @param args
	 *            routine arguments. There should be exactly 2 arguments: (query, statements if the specific query has
	 *            result). You can use multiple statements if needed.
	 * @return number of affected rows of the statements
	 * @throws SQLException
	 *             if statements cannot be execute correctly
	 */
	public static int runOnExist(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2",args.length);
		}

		String condition = args[0].getValue();
		String sqls = args[1].getValue();

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(condition);
			// This mirrors runOnEmpty. A missing row returns 0 and nothing runs.
			if (!rs.next()) {
				return 0;
			} else {
				return runSqls(stmt, sqls);
			}
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * The text is split with SqlUtil.splitStatements and each part goes through executeUpdate, so
	 * a part that returns rows throws. No parts give 0. The first failure stops the rest, and
	 * earlier parts stay executed.
	 */
	private static int runSqls(Statement stmt, String sqls) throws SQLException {
		int result = 0;
		for (String sql : SqlUtil.splitStatements(sqls)) {
				result += stmt.executeUpdate(sql);
		}
		return result;
	}
}
