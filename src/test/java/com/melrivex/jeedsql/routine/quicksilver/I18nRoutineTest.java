/*
 * Checks on every test server that the dropI18nViews routine removes a view whose name starts with
 * "~L" and keeps an ordinary view on the same table. Both views are rebuilt before each run, so
 * leftovers from an earlier run do not change the outcome.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import static com.melrivex.jeedsql.TestDatabases.SERVERS;
import static com.melrivex.jeedsql.TestDatabases.executeQuietly;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.java;
import static org.junit.Assert.assertEquals;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class I18nRoutineTest {
	@Test
	public void dropI18nViews() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = TestDatabases.jsql(server)) {
				// Dropped quietly, so a view that is not there yet does not stop the test.
				executeQuietly(cn, "drop view ~LTsPage", "drop view TsPageView");
				// Opened and closed at once: only TsPage is wanted here, before the views select
				// from it.
				HostTables.open(server, "TsPage").close();
				try (Statement stmt = cn.createStatement()) {
					stmt.execute("create view ~LTsPage as select FId from TsPage");
					stmt.execute("create view TsPageView as select FId from TsPage");
				}
				assertEquals(server, 0, java(cn, "dropI18nViews"));
				// The view list is read before the cleanup below, so it shows exactly what the
				// routine left.
				List<String> views = Arrays.asList(DatabaseInspector.getInstance(cn).getAllViews());
				executeQuietly(cn, "drop view TsPageView");
				// Expected result: TsPageView is kept and ~LTsPage is gone. The message carries
				// the whole view list to help when this fails.
				assertEquals(server + " " + views, Arrays.asList(true, false), Arrays.asList(views.contains("TsPageView"), views.contains("~LTsPage")));
			}
		}
	}
}
