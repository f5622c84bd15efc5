package com.melrivex.jeedsql.translator;

import com.melrivex.jeedsql.TestDatabases;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Runs JSQL translated by one dialect on a server's plain connection. The MySql dialect's output
 * runs on the MariaDB server.
 */
public class ServerDialects {
	public static final String[][] PAIRS = { { "H2", "h2" }, { "PostgreSql", "postgresql" }, { "MariaDb", "mariadb" },
			{ "MySql", "mariadb" } };

	private final String dialect;
	private final Connection cn;

	public ServerDialects(String dialect, String server) throws SQLException {
		this.dialect = dialect;
		this.cn = TestDatabases.raw(server);
	}

	public Connection getConnection() {
		return cn;
	}

	private PreparedStatement prepare(String jsql, Object... params) throws SQLException {
		TranslationResult result = Translator.getInstance(dialect).translate(jsql);
		PreparedStatement ps = cn.prepareStatement(result.getResultSql());
		for (int i = 0; i < params.length; i++) {
			for (int index : result.getParameterIndex(i + 1)) {
				ps.setObject(index, params[i]);
			}
		}
		return ps;
	}

	public int update(String jsql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(jsql, params)) {
			return ps.executeUpdate();
		}
	}

	/** The rows of a query, each row's columns joined by "|". */
	public List<String> query(String jsql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(jsql, params)) {
			return TestDatabases.rows(ps.executeQuery());
		}
	}

	/** Drops the objects if they exist, then runs the statements. */
	public void reset(String[] drops, String... statements) throws SQLException {
		for (String drop : drops) {
			try {
				update(drop);
			} catch (SQLException e) {
				// not there yet
			}
		}
		for (String sql : statements) {
			update(sql);
		}
	}

	public void close() throws SQLException {
		cn.close();
	}
}
