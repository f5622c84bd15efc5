package com.melrivex.jeedsql.jdbc;

import static org.junit.Assert.assertEquals;

import com.melrivex.jeedsql.TestDatabases;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class DriverTest {
	@Test
	public void runsSelectThroughPreparedStatementOnH2() throws Exception {
		try (Connection cn = DriverManager.getConnection("jdbc:jeedsql:h2:mem:driver")) {
			TestDatabases.executeQuietly(cn, "create table T (a int, b varchar(10))");
			cn.createStatement().executeUpdate("insert into T (a, b) values (1, 'x')");
			cn.createStatement().executeUpdate("insert into T (a, b) values (2, 'x')");
			PreparedStatement ps = cn.prepareStatement("select a, T.b as c from T where a = ? and b = 'x'");
			ps.setInt(1, 2);
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt("a"));
			assertEquals("x", rs.getString("c"));
		}
	}
}
