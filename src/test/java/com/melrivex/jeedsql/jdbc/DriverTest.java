/*
 * Connects through the jeedsql driver by short and full URLs and runs a parameterized select on
 * H2. Every connection it returns must be a proxy whose raw connection both Wrapper and
 * DialectUtil reach, even from inside a proxy built by another library, which ForeignHandler
 * supplies. The URL test pins which prefixes the driver accepts and the message for a database it
 * cannot recognize.
 */
package com.melrivex.jeedsql.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.dialect.DialectUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class DriverTest {
	/** A proxy handler of some other library, found by its public getTarget. */
	public static class ForeignHandler implements InvocationHandler {
		private final Connection target;

		public ForeignHandler(Connection target) {
			this.target = target;
		}

		public Connection getTarget() {
			return target;
		}

		/**
		 * Forwards each call reflectively to the target, so the foreign proxy acts as the
		 * connection it wraps.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			return method.invoke(target, args);
		}
	}

	@Test
	public void runsSelectThroughPreparedStatementOnH2() throws Exception {
		try (Connection cn = DriverManager.getConnection("jdbc:jeedsql:h2:mem:driver")) {
			TestDatabases.executeQuietly(cn, "create table T (a int, b varchar(10))");
			cn.createStatement().executeUpdate("insert into T (a, b) values (1, 'x')");
			cn.createStatement().executeUpdate("insert into T (a, b) values (2, 'x')");
			// Both rows have b = 'x', so only the bound a = 2 selects one row; column b is read
			// back under its alias c.
			PreparedStatement ps = cn.prepareStatement("select a, T.b as c from T where a = ? and b = 'x'");
			ps.setInt(1, 2);
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt("a"));
			assertEquals("x", rs.getString("c"));
		}
	}

	@Test
	public void connectsThroughShortAndFullUrlsAndUnwraps() throws Exception {
		// Dialect names in the order of TestDatabases.SERVERS; index i pairs them.
		String[] dialects = { "H2", "PostgreSql", "MariaDb" };
		for (int i = 0; i < TestDatabases.SERVERS.length; i++) {
			String rawUrl = TestDatabases.rawUrl(TestDatabases.SERVERS[i]);
			// The full form puts the raw driver's class name between the prefix and the raw URL,
			// as in jdbc:jeedsql:org.h2.Driver:jdbc:h2:mem:x.
			String fullUrl = "jdbc:jeedsql:" + Driver.getDriverClassName(rawUrl) + ":" + rawUrl;
			try (Connection shortCn = TestDatabases.jsql(TestDatabases.SERVERS[i]);
					Connection fullCn = DriverManager.getConnection(fullUrl);
					Connection raw = TestDatabases.raw(TestDatabases.SERVERS[i])) {
				for (Connection cn : new Connection[] { shortCn, fullCn }) {
					assertTrue(Proxy.isProxyClass(cn.getClass()));
					assertEquals(dialects[i], DialectUtil.getDialectName(cn));
					Connection unwrapped = DialectUtil.getRawConnection(cn);
					assertFalse(Proxy.isProxyClass(unwrapped.getClass()));
					assertSame(unwrapped, Wrapper.getRawConnection(cn));
				}

				// With false the raw connection comes back as is; with true a different connection
				// wraps it, which unwraps to the same object and still reports the dialect.
				assertSame(raw, Wrapper.wrapConnection(raw, false));
				Connection wrapped = Wrapper.wrapConnection(raw, true);
				assertNotSame(raw, wrapped);
				assertSame(raw, Wrapper.getRawConnection(wrapped));
				assertEquals(dialects[i], DialectUtil.getDialectName(wrapped));
				// a foreign proxy around our proxy, and one around the raw connection
				for (Connection inner : new Connection[] { wrapped, raw }) {
					// For wrapped, unwrapping must pass through the foreign handler and then this
					// driver's proxy; for raw, through the foreign handler alone.
					Connection foreign = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class<?>[] { Connection.class }, new ForeignHandler(inner));
					assertSame(raw, DialectUtil.getRawConnection(foreign));
				}
			}
		}
	}

	@Test
	public void acceptsOnlyJeedsqlUrlsAndRejectsUnknownDatabases() throws Exception {
		Driver driver = new Driver();
		assertTrue(driver.acceptsURL("jdbc:jeedsql:h2:mem:x"));
		assertTrue(driver.acceptsURL("jdbc:jeedsql:org.h2.Driver:jdbc:h2:mem:x"));
		assertFalse(driver.acceptsURL("jdbc:h2:mem:x"));
		try {
			DriverManager.getConnection("jdbc:jeedsql:nosuchdb://localhost/x");
			fail();
		} catch (SQLException e) {
			// The message shows the URL with its jeedsql: part removed, so the driver strips it
			// before looking for a database.
			assertEquals("URL 'jdbc:nosuchdb://localhost/x' cannot be recognized.", e.getMessage());
		}
	}
}
