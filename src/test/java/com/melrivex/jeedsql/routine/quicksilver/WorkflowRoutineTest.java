/*
 * Builds one valid workflow process and two broken ones, then checks that cleanWorkflow deletes
 * the broken processes and every row hanging off them. Process 12 points to entity id(9), which is
 * absent from TsPage. Process 13 points to workflow id(8), which is absent from TwWorkflow. Child
 * rows are linked by process id, then activity id, then work item id, so the cleanup has to follow
 * that chain to reach participants.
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

public class WorkflowRoutineTest {
	/** Process 12's entity and process 13's workflow are gone; so are their lines, data, activities, items and participants. */
	@Test
	public void clean() throws Exception {
		// Kept in step with kept below: the entry at each position is the one id that table should
		// still hold.
		String[] tables = { "TwProcess", "TwProcessLine", "TwRelevantData", "TwActivity", "TwWorkItem", "TwParticipant" };
		for (String server : SERVERS) {
			try (Connection cn = HostTables.open(server, "TsUnit", "TsPage", "TwWorkflow", "TwProcess", "TwProcessLine", "TwRelevantData",
					"TwActivity", "TwWorkItem", "TwParticipant")) {
				String u = id(1), p = id(2), w = id(3);
				// The unit maps the entity to TsPage keyed by FId, so that is where entity id(9)
				// is looked for and not found.
				insert(cn, "TsUnit", "FId, FTable, FKeyField", u, "TsPage", "FId");
				insert(cn, "TsPage", "FId", p);
				insert(cn, "TwWorkflow", "FId", w);
				insert(cn, "TwProcess", "FId, FWorkflowId, FEntityUnitId, FEntityId", id(11), w, u, p, id(12), w, u, id(9), id(13), id(8), u, p);
				insert(cn, "TwProcessLine", "FProcessId", id(11), id(12));
				insert(cn, "TwRelevantData", "FProcessId", id(11), id(13));
				insert(cn, "TwActivity", "FId, FProcessId", id(21), id(11), id(22), id(12));
				insert(cn, "TwWorkItem", "FId, FActivityId", id(31), id(21), id(32), id(22));
				insert(cn, "TwParticipant", "FWorkItemId", id(31), id(32));
				// The expected 7 rows are processes 12 and 13, line of 12, data of 13, activity
				// 22, work item 32 and its participant.
				assertEquals(server, 7, java(cn, "cleanWorkflow"));
				String[] kept = { id(11), id(11), id(11), id(21), id(31), id(31) };
				for (int i = 0; i < tables.length; i++) {
					// Only the first column of each remaining row is compared, so each table must
					// list the checked id column first.
					assertEquals(server + " " + tables[i], asList(kept[i]), rows(cn, "select * from " + tables[i]).stream().map(r -> r.split("\\|")[0]).toList());
				}
			}
		}
	}
}
