/*
 * Checks that refreshSerial renumbers sibling indexes, sets level and dotted serial, and rebuilds
 * the ancestor table. It runs four ways: grouped by a column, ungrouped, driven by TsUnit rows,
 * and with custom column names. The runs share one connection, so each starts from the data the
 * previous run left.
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
import java.util.List;

import org.junit.Test;

public class TreeRoutineTest {
	@Test
	public void refreshSerial() throws Exception {
		String groups = "select FName, FIndex, FTreeLevel, FTreeSerial from TsFieldGroup order by FName";
		List<String> byForm = asList("g1|2|1|002", "g2|1|2|002.001", "g3|1|1|001", "g4|1|1|001", "g5|1|3|002.001.001");
		for (String server : SERVERS) {
			try (Connection cn = HostTables.open(server, "TsUnit", "TsFieldGroup", "TsFieldGroupAd", "TsTree", "TsTreeAd")) {
				String f1 = id(1), f2 = id(2), g1 = id(11), g2 = id(12);
				// Form f1 has roots g1 (index 5) and g3 (index 2). Form f2 has g4 alone.
				// Renumbering per form gives g3 1, g1 2 and g4 1.
				insert(cn, "TsFieldGroup", "FId, FFormId, FName, FIndex", g1, f1, "g1", 5, id(13), f1, "g3", 2, id(14), f2, "g4", 1);
				// g2 has no index but becomes 1 as g1's only child, with serial 002.001 under g1's
				// 002.
				insert(cn, "TsFieldGroup", "FId, FFormId, FName, FParentId", g2, f1, "g2", g1);
				insert(cn, "TsFieldGroup", "FId, FFormId, FName, FParentId, FIndex", id(15), f1, "g5", g2, 1);
				assertEquals(server, 5, java(cn, "refreshSerial", "TsFieldGroup", "FFormId"));
				assertEquals(server, byForm, rows(cn, groups));
				// Each ancestor is paired with every descendant, not just its children, so g1
				// reaches g5 through g2.
				assertEquals(server, asList("g1|g2", "g1|g5", "g2|g5"), rows(cn, "select A.FName, D.FName from TsFieldGroupAd X"
						+ " join TsFieldGroup A on A.FId = X.FAncestorId join TsFieldGroup D on D.FId = X.FDescendantId order by A.FName, D.FName"));

				// Without a group column all three roots are numbered together. g3 and g4 both
				// start at 1 and come out as 1 and 2, and g1 moves to 3 with its subtree
				// reserialised as 003.
				assertEquals(server, 5, java(cn, "refreshSerial", "TsFieldGroup"));
				assertEquals(server, asList("g1|3|1|003", "g2|1|2|003.001", "g3|1|1|001", "g4|2|1|002", "g5|1|3|003.001.001"), rows(cn, groups));

				// Only the first row describes a tree on the default source. The two TsNone rows,
				// one not a tree and one on another source, must be passed over, since no TsNone
				// table exists. The grouping by FFormId then restores byForm.
				insert(cn, "TsUnit", "FTable, FMasterField, FIsTreeStructure, FDataSource", "TsFieldGroup", "FFormId", 1, "default",
						"TsNone", "FFormId", 0, "default", "TsNone", "FFormId", 1, "other");
				assertEquals(server, 5, java(cn, "refreshSerial"));
				assertEquals(server, byForm, rows(cn, groups));

				insert(cn, "TsTree", "FKey, FName, FOrder", id(21), "a", 2, id(22), "b", 1);
				insert(cn, "TsTree", "FKey, FName, FUp, FOrder", id(23), "c", id(21), 7);
				// The null group column means one numbering for the whole table. Roots b (order 1)
				// and a (order 2) keep their order, and c, a's only child, drops from 7 to 1.
				assertEquals(server, 3, java(cn, "refreshSerial", "TsTree", null, "FKey", "FUp", "FOrder", "FDepth", "FPath"));
				assertEquals(server, asList("a|2|1|002", "b|1|1|001", "c|1|2|002.001"), rows(cn, "select FName, FOrder, FDepth, FPath from TsTree order by FName"));
				// c is the only node with an ancestor, so a single pair is expected.
				assertEquals(server, asList(id(21) + "|" + id(23)), rows(cn, "select FAncestorId, FDescendantId from TsTreeAd"));
			}
		}
	}
}
