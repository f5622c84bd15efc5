package com.melrivex.jeedsql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Connections to the test databases. The JDBC URLs come from the system properties
 * jeedsql.h2.url, jeedsql.postgresql.url and jeedsql.mariadb.url (set in pom.xml, localhost).
 */
public class TestDatabases {
	/** The databases every server test runs on. */
	public static final String[] SERVERS = { "h2", "postgresql", "mariadb" };

	private static final String[] DEFAULT_URLS = { "jdbc:h2:mem:jeedsql;DB_CLOSE_DELAY=-1",
			"jdbc:postgresql://localhost:5432/jeedsql?user=jeedsql&password=jeedsql&stringtype=unspecified",
			"jdbc:mariadb://localhost:3306/jeedsql?user=jeedsql&password=jeedsql" };

	public static String rawUrl(String server) {
		for (int i = 0; i < SERVERS.length; i++) {
			if (SERVERS[i].equals(server)) {
				return System.getProperty("jeedsql." + server + ".url", DEFAULT_URLS[i]);
			}
		}
		throw new IllegalArgumentException(server);
	}

	/** A plain connection of the server's own driver. */
	public static Connection raw(String server) throws SQLException {
		return DriverManager.getConnection(rawUrl(server));
	}

	/** A translating connection through the JeedSQL driver's short URL form. */
	public static Connection jsql(String server) throws SQLException {
		return DriverManager.getConnection("jdbc:jeedsql:" + rawUrl(server).substring("jdbc:".length()));
	}

	/** Runs each JSQL statement on the connection, ignoring failures (for dropping leftovers). */
	public static void executeQuietly(Connection cn, String... sqls) {
		for (String sql : sqls) {
			try (Statement stmt = cn.createStatement()) {
				stmt.execute(sql);
			} catch (SQLException | RuntimeException e) {
				// the object did not exist
			}
		}
	}

	/** All rows of a query, each row's columns joined by "|". */
	public static List<String> rows(Connection cn, String sql) throws SQLException {
		try (Statement stmt = cn.createStatement()) {
			return rows(stmt.executeQuery(sql));
		}
	}

	/** All rows of a result set, which is closed, each row's columns joined by "|". */
	public static List<String> rows(ResultSet rs) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (ResultSet closed = rs) {
			int count = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= count; i++) {
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}
}
