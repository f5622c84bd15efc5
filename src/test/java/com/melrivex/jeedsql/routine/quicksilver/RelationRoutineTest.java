/*
 * Checks that complementRelations adds the missing opposite row of a relation by mirroring every
 * paired column. Relation 1 points to opposite 2, which does not exist. Relations 7 and 8 already
 * point to each other, so they must stay untouched.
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

public class RelationRoutineTest {
	@Test
	public void complementRelations() throws Exception {
		String columns = "FId, FOppositeId, FUnitId1, FUnitId2, FName, FOppositeName, FType, FTable, FField1, FField2,"
				+ " FDeleteAction1, FDeleteAction2, FPrivilegeTypeId1, FPrivilegeTypeId2";
		for (String server : SERVERS) {
			try (Connection cn = HostTables.open(server, "TsRelation")) {
				insert(cn, "TsRelation", columns, id(1), id(2), id(3), id(4), "a", "b", 1, "T", "f1", "f2", 1, 2, id(5), id(6));
				insert(cn, "TsRelation", "FId, FOppositeId, FName", id(7), id(8), "c", id(8), id(7), "d");
				// Only relation 1 lacks its opposite, so exactly one row is added.
				assertEquals(server, 1, java(cn, "complementRelations"));
				assertEquals(server, asList("a", "b", "c", "d"), rows(cn, "select FName from TsRelation order by FName"));
				// The new row b has id 2 with opposite 1, units 4 and 3, names b and a, fields f2
				// and f1, delete actions 2 and 1, and privileges 6 and 5. Type 1 and table T are
				// copied unchanged.
				assertEquals(server, asList(String.join("|", id(2), id(1), id(4), id(3), "b", "a", "1", "T", "f2", "f1", "2", "1", id(6), id(5))),
						rows(cn, "select " + columns + " from TsRelation where FName = 'b'"));
			}
		}
	}
}
