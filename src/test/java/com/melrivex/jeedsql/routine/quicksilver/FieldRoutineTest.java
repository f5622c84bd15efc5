/*
 * Runs the host application's field routines as java statements on each server, using HostTables
 * to create tables, seed rows and build the calls. Each test opens with TsField holding four
 * fields for U, so names outside them, such as FNone, can be seen to be dropped or refused.
 * Returned counts are checked against the rows left behind; in the set tests each count equals the
 * rows removed plus those inserted.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import static com.melrivex.jeedsql.TestDatabases.SERVERS;
import static com.melrivex.jeedsql.TestDatabases.rows;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.id;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.insert;
import static com.melrivex.jeedsql.routine.quicksilver.HostTables.java;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class FieldRoutineTest {
	/**
	 * UUID texts from HostTables.id, numbered 1 to 4 and 11 to 13.
	 */
	private static final String U = id(1), L = id(2), E = id(3), F = id(4), G1 = id(11), G2 = id(12), G3 = id(13);

	/** Opens with the tables anew; unit U has the fields FName, FCode, FDate and FUser. */
	private static Connection open(String server, String... tables) throws SQLException {
		// TsField goes last in the list, after the requested tables.
		String[] all = Arrays.copyOf(tables, tables.length + 1);
		all[tables.length] = "TsField";
		Connection cn = HostTables.open(server, all);
		insert(cn, "TsField", "FUnitId, FName", U, "FName", U, "FCode", U, "FDate", U, "FUser");
		return cn;
	}

	@Test
	public void setListFields() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsListField")) {
				insert(cn, "TsListField", "FListId, FFieldName, FIndex", L, "FOld", 1);
				// The FOld row is replaced: 1 delete plus 2 inserts give 3, and the indexes follow
				// the list order.
				assertEquals(server, 3, java(cn, "setListFields", L, "FName, FCode"));
				assertEquals(server, asList("FName|1", "FCode|2"), rows(cn, "select FFieldName, FIndex from TsListField order by FIndex"));
				// The two numbers after each name land in FIsNewRow and FAlignRight, as the
				// queries below show; 2 deletes plus 2 inserts give 4.
				assertEquals(server, 4, java(cn, "setListFields", L, "FName:1:0,FCode:0:1"));
				assertEquals(server, asList("FName|1"), rows(cn, "select FFieldName, FIndex from TsListField where FIsNewRow = 1"));
				assertEquals(server, asList("FCode|2"), rows(cn, "select FFieldName, FIndex from TsListField where FAlignRight = 1"));
			}
		}
	}

	@Test
	public void addListAndEditField() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsList", "TsListField", "TsEdit", "TsEditField")) {
				insert(cn, "TsList", "FId, FUnitId", L, U);
				insert(cn, "TsEdit", "FId, FUnitId", E, U);
				insert(cn, "TsListField", "FListId, FFieldName, FIndex", L, "FName", 1, L, "FCode", 2);
				// FDate takes index 3, after the existing maximum 2; FName, already listed, and
				// FNone, not a field of U, each add nothing.
				assertEquals(server, 1, java(cn, "addListField", L, "FDate"));
				assertEquals(server, 0, java(cn, "addListField", L, "FName"));
				assertEquals(server, 0, java(cn, "addListField", L, "FNone"));
				assertEquals(server, asList("FName|1", "FCode|2", "FDate|3"), rows(cn, "select FFieldName, FIndex from TsListField order by FIndex"));
				assertEquals(server, 1, java(cn, "addEditField", E, "FUser"));
				assertEquals(server, asList("FUser|1"), rows(cn, "select FFieldName, FIndex from TsEditField"));
			}
		}
	}

	@Test
	public void insertListField() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsList", "TsListField")) {
				insert(cn, "TsList", "FId, FUnitId", L, U);
				insert(cn, "TsListField", "FListId, FFieldName, FIndex", L, "FName", 1, L, "FCode", 2, L, "FDate", 3);
				// FUser goes in at 2, and FCode and FDate shift up one: 3 rows changed.
				assertEquals(server, 3, java(cn, "insertListField", L, "FUser", "before FCode"));
				assertEquals(server, asList("FName|1", "FUser|2", "FCode|3", "FDate|4"), rows(cn, "select FFieldName, FIndex from TsListField order by FIndex"));
				// The extra space is accepted; FUser moves to 4 and FDate to 5, while FCode keeps
				// 3 and index 2 is left unused.
				assertEquals(server, 3, java(cn, "insertListField", L, "FUser", "after  FCode"));
				assertEquals(server, asList("FName|1", "FCode|3", "FUser|4", "FDate|5"), rows(cn, "select FFieldName, FIndex from TsListField order by FIndex"));
				// Without before or after the position is refused; with two arguments the call is
				// refused for its count.
				assertFails(cn, "Invalid argument for Java routine: FCode", "insertListField", L, "FUser", "FCode");
				assertFails(cn, "Invalid argument count for Java routine: 3 expected, 2 given.", "insertListField", L, "FUser");
			}
		}
	}

	@Test
	public void setEditFields() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsEditField")) {
				insert(cn, "TsEditField", "FEditId, FFieldName, FIndex", E, "FOld", 1);
				assertEquals(server, 3, java(cn, "setEditFields", E, "FName, FCode"));
				assertEquals(server, asList("FName|1", "FCode|2"), rows(cn, "select FFieldName, FIndex from TsEditField order by FIndex"));
			}
		}
	}

	/** setQueryFormFields, setImportTemplateFields and setKeywordFields drop names the unit lacks. */
	@Test
	public void setFieldsWithIndex() throws Exception {
		String[][] routines = { { "setQueryFormFields", "TsQueryFormField" }, { "setImportTemplateFields", "TsImportTemplateField" },
				{ "setKeywordFields", "TsKeywordField" } };
		for (String server : SERVERS) {
			for (String[] routine : routines) {
				try (Connection cn = open(server, routine[1])) {
					insert(cn, routine[1], "FUnitId, FFieldName, FIndex", U, "FOld", 1);
					// FNone is dropped, but FCode keeps index 3, its place in the list; 1 delete
					// plus 2 inserts give 3.
					assertEquals(server, 3, java(cn, routine[0], U, "FName, FNone, FCode"));
					assertEquals(server, asList("FName|1", "FCode|3"), rows(cn, "select FFieldName, FIndex from " + routine[1] + " order by FIndex"));
				}
			}
		}
	}

	@Test
	public void setCopyIgnoreFields() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsCopyIgnoreField")) {
				insert(cn, "TsCopyIgnoreField", "FUnitId, FFieldName", U, "FOld");
				// FNone and the repeated FName are dropped, leaving one insert after one delete.
				assertEquals(server, 2, java(cn, "setCopyIgnoreFields", U, "FName, FNone, FName"));
				assertEquals(server, asList("FName"), rows(cn, "select FFieldName from TsCopyIgnoreField"));
			}
		}
	}

	@Test
	public void setOrderFields() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsOrderField")) {
				insert(cn, "TsOrderField", "FContextId, FFieldName, FIndex", L, "FOld", 1);
				// The second list gives each field's FDirection in order, so only FCode gets 1.
				assertEquals(server, 3, java(cn, "setOrderFields", L, "FName, FCode", "0, 1"));
				assertEquals(server, asList("FName|1", "FCode|2"), rows(cn, "select FFieldName, FIndex from TsOrderField order by FIndex"));
				assertEquals(server, asList("FCode"), rows(cn, "select FFieldName from TsOrderField where FDirection = 1"));
			}
		}
	}

	@Test
	public void setDuplicationAndHintFields() throws Exception {
		for (String server : SERVERS) {
			for (String table : new String[] { "TsDuplicationField", "TsDuplicationHintField" }) {
				try (Connection cn = open(server, table)) {
					insert(cn, table, "FDuplicationId, FFieldName, FIndex", L, "FOld", 1);
					// The routine name drops the Ts prefix, e.g. TsDuplicationField gives
					// setDuplicationFields.
					assertEquals(server, 3, java(cn, "set" + table.substring(2) + "s", L, "FName, FCode"));
					assertEquals(server, asList("FName|1", "FCode|2"), rows(cn, "select FFieldName, FIndex from " + table + " order by FIndex"));
				}
			}
		}
	}

	@Test
	public void setFormFields() throws Exception {
		String groups = "select FName, FIndex, FTreeLevel, FTreeSerial from TsFieldGroup order by FTreeSerial";
		String fields = "select G.FName, F.FFieldName, F.FIndex from TsFormField F left join TsFieldGroup G on G.FId = F.FFieldGroupId"
				+ " order by G.FTreeSerial, F.FIndex, F.FFieldName";
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsFormField", "TsFieldGroup", "TsFieldGroupAd")) {
				// A plain field list makes ungrouped fields, FName at 1 and FCode at 2.
				assertEquals(server, 2, java(cn, "setFormFields", F, "FName,FCode"));
				assertEquals(server, asList("null|FName|1", "null|FCode|2"), rows(cn, fields));

				// Each parenthesised group holds its id, name, fields and nested groups; A,,B
				// comes out as the name A,B, G2 nests under G1 with serial 001.001, and G3 becomes
				// 002.
				String data = "(" + G1 + ",Basic,FName|FCode,FDate,(" + G2 + ",A,,B,FUser)),(" + G3 + ",More)";
				// The count matches the 2 old fields removed, 3 groups and 4 field rows.
				assertEquals(server, 2 + 3 + 4, java(cn, "setFormFields", F, data));
				assertEquals(server, asList("Basic|1|1|001", "A,B|1|2|001.001", "More|2|1|002"), rows(cn, groups));
				assertEquals(server, asList("Basic|FDate|1", "Basic|FName|1", "Basic|FCode|2", "A,B|FUser|1"), rows(cn, fields));

				// Flat form: each group is name, id, parent id (empty for top level) and its field
				// list. The count matches 3 old groups and 4 old fields removed, then 2 groups and
				// 3 fields; only the G1 to G2 link lands in TsFieldGroupAd.
				assertEquals(server, 3 + 4 + 2 + 3, java(cn, "setFormFields", F, "Basic", G1, "", "FName,FCode", "Sub", G2, G1, "FDate"));
				assertEquals(server, asList("Basic|1|1|001", "Sub|1|2|001.001"), rows(cn, groups));
				assertEquals(server, asList("Basic|FName|1", "Basic|FCode|2", "Sub|FDate|1"), rows(cn, fields));
				assertEquals(server, asList(G1 + "|" + G2), rows(cn, "select FAncestorId, FDescendantId from TsFieldGroupAd"));
			}
		}
	}

	@Test
	public void addFormField() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsForm", "TsFormField", "TsFieldGroup")) {
				insert(cn, "TsForm", "FId, FUnitId", F, U);
				insert(cn, "TsFormField", "FFormId, FFieldName, FIndex", F, "FName", 1);
				// With no groups, FCode joins the ungrouped fields at index 2.
				assertEquals(server, 1, java(cn, "addFormField", F, "FCode"));
				insert(cn, "TsFieldGroup", "FId, FFormId, FTreeSerial", G1, F, "001", G2, F, "002");
				insert(cn, "TsFormField", "FFormId, FFieldGroupId, FFieldName, FIndex", F, G2, "FDate", 1);
				// Once groups exist, FUser lands in G2 after FDate, at index 2, while FName and
				// FCode stay ungrouped.
				assertEquals(server, 1, java(cn, "addFormField", F, "FUser"));
				assertEquals(server, asList("null|FCode|2", G2 + "|FDate|1", "null|FName|1", G2 + "|FUser|2"),
						rows(cn, "select FFieldGroupId, FFieldName, FIndex from TsFormField order by FFieldName"));
			}
		}
	}

	@Test
	public void insertFormField() throws Exception {
		for (String server : SERVERS) {
			try (Connection cn = open(server, "TsForm", "TsFormField")) {
				insert(cn, "TsForm", "FId, FUnitId", F, U);
				insert(cn, "TsFormField", "FFormId, FFieldGroupId, FFieldName, FIndex", F, G1, "FName", 1, F, G1, "FCode", 2);
				insert(cn, "TsFormField", "FFormId, FFieldName, FIndex", F, "FDate", 1);
				// FUser takes FName's group G1 and index 1, and FName and FCode shift up one: 3
				// rows.
				assertEquals(server, 3, java(cn, "insertFormField", F, "FUser", "before FName"));
				// FCode leaves G1 for the ungrouped rows at index 2, after FDate; FName keeps 2.
				assertEquals(server, 2, java(cn, "insertFormField", F, "FCode", "after FDate"));
				assertEquals(server, asList("null|FCode|2", "null|FDate|1", G1 + "|FName|2", G1 + "|FUser|1"),
						rows(cn, "select FFieldGroupId, FFieldName, FIndex from TsFormField order by FFieldName"));
			}
		}
	}

	/**
	 * Only the message tail is compared, and a routine that runs without error fails the test.
	 */
	static void assertFails(Connection cn, String message, String routine, String... args) {
		try {
			java(cn, routine, args);
			fail(routine + " ran");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(message));
		}
	}
}
