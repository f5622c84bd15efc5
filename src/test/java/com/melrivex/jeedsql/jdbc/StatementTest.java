/*
 * Runs each SQL text, written in one form that includes insert ... set, ||, limit and datepart, on
 * every server through a jeedsql connection, expecting the same counts and values on each. Result
 * sets must come back as proxies handled by ResultSetHandler. Each test creates and drops its own
 * table.
 */
package com.melrivex.jeedsql.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.jdbc.resultset.ResultSetHandler;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class StatementTest {
	private static final String UUID_TEXT = "6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f";

	/**
	 * Proxy.getInvocationHandler throws if rs is not a proxy, so that case fails the test too.
	 */
	private static ResultSet checkProxied(ResultSet rs) {
		assertTrue(Proxy.getInvocationHandler(rs) instanceof ResultSetHandler);
		return rs;
	}

	@Test
	public void statementTranslatesEverySql() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server); Statement st = cn.createStatement()) {
				TestDatabases.executeQuietly(cn, "drop table JdbcItem");
				assertFalse(st.execute("create table JdbcItem (id int, name varchar(20))"));
				assertEquals(1, st.executeUpdate("insert into JdbcItem (id, name) values (1, 'a')"));
				st.addBatch("insert into JdbcItem (id, name) values (2, 'b')");
				// Batched alongside a plain insert; each yields a count of 1.
				st.addBatch("insert into JdbcItem set id = 3, name = 'c'");
				assertArrayEquals(server, new int[] { 1, 1 }, st.executeBatch());

				// Rows 2 and 3 match, turning b into bx and c into cx.
				assertFalse(st.execute("update JdbcItem set name = name || 'x' where id > 1"));
				assertEquals(server, 2, st.getUpdateCount());
				// The highest id is 3, whose name is now cx.
				assertTrue(st.execute("select name from JdbcItem order by id desc limit 1"));
				// JDBC reports -1 when the result is a result set.
				assertEquals(-1, st.getUpdateCount());
				ResultSet rs = checkProxied(st.getResultSet());
				assertTrue(rs.next());
				assertEquals(server, "cx", rs.getString(1));
				rs = checkProxied(st.executeQuery("select count(*) from JdbcItem where name like '%x'"));
				assertTrue(rs.next());
				assertEquals(server, 2, rs.getInt(1));
				st.execute("drop table JdbcItem");
			}
		}
	}

	@Test
	public void preparedStatementBindsEveryTranslatedPosition() throws Exception {
		for (String server : TestDatabases.SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				TestDatabases.executeQuietly(cn, "drop table JdbcParam");
				cn.createStatement().execute("create table JdbcParam (id bigint, flag bit, u uuid)");
				PreparedStatement ps = cn.prepareStatement("insert into JdbcParam (id, flag, u) values (?, ?, ?)");
				ps.setLong(1, 1);
				ps.setBoolean(2, true);
				ps.setObject(3, UUID.fromString(UUID_TEXT));
				assertEquals(1, ps.executeUpdate());
				ps.setLong(1, 2);
				ps.setNull(2, Types.BOOLEAN);
				ps.setNull(3, SqlTypes.UUID);
				assertEquals(1, ps.executeUpdate());

				// the argument of datepart('ym', ...) is written twice; a numeric UUID is bound as its long
				ps = cn.prepareStatement("select flag, u from JdbcParam"
						+ " where datepart('ym', timestamp(?)) = ? and id = ?");
				// Parameters are bound by their positions in the text as written, even though the
				// first one is written twice.
				ps.setString(1, "2024-03-15 10:00:00");
				ps.setInt(2, 202403);
				// UUID(0, 1) has low bits 1, so it binds as 1 and selects the first row; the
				// datepart comparison involves no column, so it holds for every row or none.
				ps.setObject(3, new UUID(0, 1));
				ResultSet rs = checkProxied(ps.executeQuery());
				assertTrue(rs.next());
				assertEquals(server, 1, rs.getInt(1));
				assertEquals(server, UUID_TEXT, rs.getString(2));
				// The second row's null flag and null UUID read back as the text null.
				assertEquals(server, Arrays.asList("2|null|null"),
						TestDatabases.rows(cn, "select id, flag, u from JdbcParam where id = 2"));
				cn.createStatement().execute("drop table JdbcParam");
			}
		}
	}
}
