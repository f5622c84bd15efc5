/*
 * Checks that setEditHiddenPages replaces an edit's hidden pages with the page codes given as one
 * comma-separated string. Edit e starts with page C hidden. The call passes "A, B" and must leave
 * only A and B, which shows the spaces after commas are tolerated.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import static com.melrivex.jeedsql.TestDatabases.SERVERS;
import static com.melrivex.jeedsql.TestDatabases.rows;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.id;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.insert;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.java;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

public class PageRoutineTest {
	@Test
	public void setEditHiddenPages() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = HostTables.open(server, "TsPage", "TsEditHiddenPage")) {
				String e = id(9);
				insert(cn, "TsPage", "FId, FCode", id(1), "A", id(2), "B", id(3), "C");
				insert(cn, "TsEditHiddenPage", "FEditId, FPageId", e, id(3));
				// The expected 3 matches the one row for C going plus the two rows for A and B
				// arriving.
				assertEquals(server, 3, java(cn, "setEditHiddenPages", e, "A, B"));
				assertEquals(server, asList(e + "|A", e + "|B"),
						rows(cn, "select H.FEditId, P.FCode from TsEditHiddenPage H join TsPage P on P.FId = H.FPageId order by P.FCode"));
			}
		}
	}
}
