/*
 * Checks that refreshUnits sets FSupportWorkflow to 1 exactly for the units that have a TwWorkflow
 * row (C and D) and to 0 for the rest.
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

public class UnitRoutineTest {
	@Test
	public void refreshUnits() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = HostTables.open(server, "TsUnit", "TwWorkflow")) {
				insert(cn, "TsUnit", "FId, FTable", id(1), "A");
				insert(cn, "TsUnit", "FId, FTable, FSupportWorkflow", id(2), "B", 1, id(3), "C", 0, id(4), "D", 1, id(5), "E", 0);
				insert(cn, "TwWorkflow", "FId, FUnitId", id(11), id(3), id(12), id(4));
				// A (inserted without the flag), B (1 but no workflow) and C (0 but with one)
				// change. D and E are already right, which gives 3.
				assertEquals(server, 3, java(cn, "refreshUnits"));
				assertEquals(server, asList("C", "D"), rows(cn, "select FTable from TsUnit where FSupportWorkflow = 1 order by FTable"));
				assertEquals(server, asList("A", "B", "E"), rows(cn, "select FTable from TsUnit where FSupportWorkflow = 0 order by FTable"));
			}
		}
	}
}
