/*
 * Runs java statements, which call a registered routine with quoted SQL arguments, through
 * Statement and PreparedStatement on each server, by short, qualified and older names. It also
 * checks that JDBC calls such statements cannot serve throw JsqlException with the expected code.
 */
package com.melrivex.jeedsql.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class JavaStatementTest {
	/**
	 * Argument list appended to a routine name; each run inserts one row with id 1.
	 */
	private static final String INSERT = "('insert into JdbcJava (id) values (1)')";

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Fails with the code as message if call returns normally; an exception other than
	 * JsqlException propagates and errors the test.
	 */
	private static void assertCode(String code, Call call) throws Exception {
		try {
			call.run();
			fail(code);
		} catch (JsqlException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void runsRoutinesByEveryNameFromBothStatementKinds() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server); Statement st = cn.createStatement()) {
				TestDatabases.executeQuietly(cn, "drop table JdbcJava");
				st.execute("create table JdbcJava (id int)");

				assertFalse(st.execute("java runIgnoreError" + INSERT));
				assertEquals(1, st.getUpdateCount());
				assertNull(st.getResultSet());
				// The qualified name reaches the same routine; the table now holds two rows with
				// id 1, so the runOnSuccess below deletes both and inserts one, 3 in all.
				assertEquals(1, st.executeUpdate(
						"java com.melrivex.jeedsql.routine.general.GeneralRoutine.runIgnoreError" + INSERT));
				// the old extension name of runOnSuccess
				assertEquals(3, st.executeUpdate("java com.melrivex.jeedsql.extension.general.ConditionalRunner"
						+ ".runOnSuccess('delete from JdbcJava where id = 1', 'insert into JdbcJava (id) values (2)')"));

				// Each of execute and executeUpdate runs the routine once more, so two more rows
				// with id 1 join the 2 left by runOnSuccess.
				PreparedStatement ps = cn.prepareStatement("java runIgnoreError" + INSERT);
				assertFalse(ps.execute());
				assertEquals(1, ps.getUpdateCount());
				assertNull(ps.getResultSet());
				assertEquals(1, ps.executeUpdate());
				ps.close();
				assertEquals(server, Arrays.asList("1", "1", "2"),
						TestDatabases.rows(cn, "select id from JdbcJava order by id"));
				st.execute("drop table JdbcJava");
			}
		}
	}

	@Test
	public void refusesUnknownNamesAndUnsupportedMethods() throws Exception {
		try (Connection cn = TestDatabases.jsql("h2"); Statement st = cn.createStatement()) {
			assertCode(JsqlExceptionCode.JAVA_METHOD_NOT_REGISTERED, () -> st.execute("java noSuchRoutine('x')"));
			String sql = "java runIgnoreError('delete from JdbcJava')";
			// The SQL is never run, so JdbcJava need not exist here.
			assertCode(JsqlExceptionCode.JAVA_NOT_SUPPORTED, () -> st.executeQuery(sql));
			assertCode(JsqlExceptionCode.JAVA_NOT_SUPPORTED, () -> st.addBatch(sql));
			PreparedStatement ps = cn.prepareStatement(sql);
			assertCode(JsqlExceptionCode.JAVA_NOT_SUPPORTED, () -> ps.executeQuery());
			assertCode(JsqlExceptionCode.JAVA_NOT_SUPPORTED, () -> ps.addBatch());
			assertCode(JsqlExceptionCode.JAVA_NOT_SUPPORTED, () -> ps.setInt(1, 1));
		}
	}
}
