package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.jeedsql.TestDatabases;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The host application's tables (tables.txt, one "Name (columns)" a line) and test data. */
class HostTables {
	private static final Map<String, String> DDL = new HashMap<String, String>();

	static {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				HostTables.class.getResourceAsStream("tables.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				DDL.put(line.substring(0, line.indexOf(' ')), "create table " + line);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A translating connection on which the named tables are created anew, empty. */
	static Connection open(String server, String... tables) throws SQLException {
		Connection cn = TestDatabases.jsql(server);
		for (String table : tables) {
			TestDatabases.executeQuietly(cn, "drop table " + table);
			try (Statement stmt = cn.createStatement()) {
				stmt.execute(DDL.get(table));
			}
		}
		return cn;
	}

	/** The UUID text numbered n, e.g. id(7) = "a0000000-0000-0000-0000-000000000007". */
	static String id(int n) {
		return String.format("a0000000-0000-0000-0000-%012d", n);
	}

	/** Inserts rows; the values run row by row, as many per row as the columns named. */
	static void insert(Connection cn, String table, String columns, Object... values) throws SQLException {
		int n = columns.split(",").length;
		String sql = "insert into " + table + " (" + columns + ") values (" + String.join(", ", Collections.nCopies(n, "?")) + ")";
		try (PreparedStatement stmt = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i % n + 1, values[i]);
				if (i % n == n - 1) {
					stmt.executeUpdate();
				}
			}
		}
	}

	/** Runs the java statement routine('arg', ...), a null argument as null, and returns its count. */
	static int java(Connection cn, String routine, String... args) throws SQLException {
		StringBuilder sb = new StringBuilder("java ").append(routine).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i > 0 ? ", " : "").append(args[i] == null ? "null" : "'" + args[i] + "'");
		}
		try (Statement stmt = cn.createStatement()) {
			return stmt.executeUpdate(sb.append(')').toString());
		}
	}
}
