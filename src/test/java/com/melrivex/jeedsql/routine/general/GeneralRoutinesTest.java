/*
 * Runs the general routines as java statements on each server and checks both the count each
 * returns and its effect, read back through plain SQL and the raw driver's index metadata: error
 * swallowing, the runOn conditionals, index create and drop, and dropColumnCascade, also with
 * schema-qualified tables. Tests rebuild their table with createTable first. A wrong argument
 * count or format must raise JsqlException with a code.
 */
package com.melrivex.jeedsql.routine.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GeneralRoutinesTest {
	private static final String INSERT = "insert into JdbcCond (id) values ";

	private static int run(Connection cn, String sql) throws SQLException {
		return cn.createStatement().executeUpdate(sql);
	}

	/** Each index column as "index column A|D", read through the raw driver's metadata. */
	private static List<String> indexes(Connection cn) throws SQLException {
		// Per JDBC, statistic rows of getIndexInfo carry a null INDEX_NAME and are skipped;
		// sorting makes the result independent of the order the driver returns.
		List<String> list = new ArrayList<String>();
		try (ResultSet rs = cn.getMetaData().getIndexInfo(cn.getCatalog(), null, "JdbcIdx", false, false)) {
			while (rs.next()) {
				if (rs.getString("INDEX_NAME") != null) {
					list.add(rs.getString("INDEX_NAME") + " " + rs.getString("COLUMN_NAME") + " "
							+ rs.getString("ASC_OR_DESC"));
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * The column count comes from the result metadata, so an empty table works.
	 */
	private static int columnCount(Connection cn, String table) throws SQLException {
		try (ResultSet rs = cn.createStatement().executeQuery("select * from " + table)) {
			return rs.getMetaData().getColumnCount();
		}
	}

	private static void createTable(Connection cn, String table, String columns) throws SQLException {
		// The view goes first: on PostgreSQL it depends on JdbcCol, and a plain drop of the table
		// would fail while it exists.
		TestDatabases.executeQuietly(cn, "drop view JdbcColView", "drop table " + table);
		cn.createStatement().execute("create table " + table + " (" + columns + ")");
	}

	@Test
	public void runIgnoreErrorSwallowsTheFailure() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				// The insert into a missing table fails, yet the routine returns 0 instead of
				// throwing.
				assertEquals(server, 0, run(cn, "java runIgnoreError('insert into JdbcNoSuchTable (id) values (1)')"));
			}
		}
	}

	@Test
	public void conditionalRoutinesRunTheirStatements() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				createTable(cn, "JdbcCond", "id int");
				String fail = "'" + INSERT.replace("JdbcCond", "JdbcNoSuchTable") + "(0)'";
				// The first statement fails, so the second argument runs: two inserts separated by
				// ; give 2.
				assertEquals(2, run(cn, "java runOnError(" + fail + ", '" + INSERT + "(1); " + INSERT + "(2)')"));
				// The first succeeds, inserting 3, so 4 is never inserted and the count is 1.
				assertEquals(1, run(cn, "java runOnError('" + INSERT + "(3)', '" + INSERT + "(4)')"));
				assertEquals(0, run(cn, "java runOnSuccess(" + fail + ", '" + INSERT + "(5)')"));
				// The update matches row 1 and counts 1, so the insert of 6 follows, 2 in all.
				assertEquals(2, run(cn, "java runOnSuccess('update JdbcCond set id = id where id = 1', '"
						+ INSERT + "(6)')"));
				String select7 = "'select id from JdbcCond where id = 7'";
				// No row 7 yet, so 7 is inserted; the second call finds it and does nothing.
				assertEquals(1, run(cn, "java runOnEmpty(" + select7 + ", '" + INSERT + "(7)')"));
				assertEquals(0, run(cn, "java runOnEmpty(" + select7 + ", '" + INSERT + "(7)')"));
				String then = ", 'delete from JdbcCond where id = 7; " + INSERT + "(8); " + INSERT + "(9)')";
				// Row 7 exists, so one delete and two inserts make 3; after that 7 is gone, so the
				// repeat returns 0.
				assertEquals(3, run(cn, "java runOnExist(" + select7 + then));
				assertEquals(0, run(cn, "java runOnExist(" + select7 + then));
				assertEquals(server, Arrays.asList("1", "2", "3", "6", "8", "9"),
						TestDatabases.rows(cn, "select id from JdbcCond order by id"));
				cn.createStatement().execute("drop table JdbcCond");
			}
		}
	}

	@Test
	public void createIndexIfNotExistsSkipsSameNameAndSameColumns() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				createTable(cn, "JdbcIdx", "a int, b int, c int");
				// The second call is skipped for its name, the third for its columns, which differ
				// from the first only in spacing and the case of DESC.
				run(cn, "java createIndexIfNotExists('JdbcIdxAB', 'JdbcIdx', 'a, b desc')");
				run(cn, "java createIndexIfNotExists('JdbcIdxAB', 'JdbcIdx', 'c')");
				run(cn, "java createIndexIfNotExists('JdbcIdxAB2', 'JdbcIdx', 'a,  b   DESC')");
				// MariaDB's inspector has no descending indexes
				String desc = server.equals("mariadb") ? "A" : "D";
				assertEquals(server, Arrays.asList("JdbcIdxAB a A", "JdbcIdxAB b " + desc), indexes(cn));
				cn.createStatement().execute("drop table JdbcIdx");
			}
		}
	}

	@Test
	public void dropIndexByNameAndByColumn() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				createTable(cn, "JdbcIdx", "a int, b int, c int");
				cn.createStatement().execute("create index JdbcIdxAB on JdbcIdx (a, b)");
				cn.createStatement().execute("create index JdbcIdxC on JdbcIdx (c)");
				// Columns are given as b,a, the reverse of the index, yet JdbcIdxAB is dropped.
				run(cn, "java dropIndexByColumn('JdbcIdx', 'b,a')");
				assertEquals(server, Arrays.asList("JdbcIdxC c A"), indexes(cn));
				run(cn, "java dropIndexByName('JdbcIdx', 'JdbcIdxC')");
				assertEquals(server, Arrays.asList(), indexes(cn));
				cn.createStatement().execute("drop table JdbcIdx");
			}
		}
	}

	@Test
	public void dropColumnCascadeDropsTheColumnAndWhatDependsOnIt() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				createTable(cn, "JdbcCol", "a int, b int");
				// Only PostgreSQL gets the dependent view; elsewhere the check that it is gone
				// passes trivially.
				boolean postgresql = server.equals("postgresql");
				if (postgresql) {
					cn.createStatement().execute("create view JdbcColView as select b from JdbcCol");
				}
				run(cn, "java dropColumnCascade('JdbcCol.b')");
				assertEquals(server, 1, columnCount(cn, "JdbcCol"));
				try (ResultSet rs = cn.getMetaData().getTables(null, null, "JdbcColView", null)) {
					assertFalse(server, rs.next());
				}
				cn.createStatement().execute("drop table JdbcCol");
			}
		}
	}

	@Test
	public void routinesTakeASchemaQualifiedTable() throws Exception {
		// Schema names paired by index with the first three TestDatabases.SERVERS entries.
		String[] schemas = { "PUBLIC", "public", "jeedsql" };
		for (int i = 0; i < schemas.length; i++) {
			String server = TestDatabases.SERVERS[i];
			try (Connection cn = TestDatabases.jsql(server)) {
				createTable(cn, "JdbcIdx", "a int, b int");
				String table = schemas[i] + ".JdbcIdx";
				run(cn, "java createIndexIfNotExists('JdbcIdxA', '" + table + "', 'a')");
				// The same column under a new name is still skipped when the table is
				// schema-qualified.
				run(cn, "java createIndexIfNotExists('JdbcIdxA2', '" + table + "', 'a')");
				assertEquals(server, Arrays.asList("JdbcIdxA a A"), indexes(cn));
				run(cn, "java dropIndexByName('" + table + "', 'JdbcIdxA')");
				assertEquals(server, Arrays.asList(), indexes(cn));
				run(cn, "java dropColumnCascade('" + table + ".b')");
				assertEquals(server, 1, columnCount(cn, table));
				cn.createStatement().execute("drop table " + table);
			}
		}
	}

	@Test
	public void wrongCallsAreRefused() throws Exception {
		// runOnError with one argument breaks the count; a dropColumnCascade argument without a
		// table. prefix breaks the format.
		String[][] calls = { { JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "java runOnError('x')" },
				{ JsqlExceptionCode.JAVA_INVALID_ARGUMENT_FORMAT, "java dropColumnCascade('JdbcCol')" } };
		try (Connection cn = TestDatabases.jsql("h2")) {
			for (String[] call : calls) {
				try {
					run(cn, call[1]);
					fail(call[1]);
				} catch (SQLException e) {
					// The routine's JsqlException may be wrapped, so the cause chain is walked
					// until one is found.
					Throwable t = e;
					while (!(t instanceof JsqlException)) {
						t = t.getCause();
					}
					assertEquals(call[0], ((JsqlException) t).getCode());
				}
			}
		}
	}
}
