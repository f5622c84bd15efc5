/*
 * Static JDBC routines that rewrite the field lists attached to lists, edit screens, forms,
 * orderings, duplication checks and other per-unit settings. Most public methods check the
 * RoutineArgument count, parse a UUID owner id from the first argument and a comma-separated field
 * text from the second. They then either replace all rows for that owner (delete, then batch
 * insert with FIndex 1..n) or add or insert a single field after confirming it exists in TsField
 * for the owner's unit. Form routines also build a TsFieldGroup tree, from either flat argument
 * groups or a nested text format, and insert TsFormField rows per group. Each method returns an
 * affected-row count assembled from its delete and insert counts.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Cast;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class FieldRoutine {

	/**
	 * Replaces every TsListField row of a list with the given fields in the given order. Entries
	 * may carry mobile flags as "name:newRow:alignRight", for example "FName:1:0" stores FName
	 * with FIsNewRow true and FAlignRight false.
	 */
	public static int setListFields(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID listId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		// An empty or null text yields no fields, so the call only clears the list.
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");
		// One colon anywhere switches every entry to the mobile format, so each entry must then
		// have three colon-separated parts or parts[1] and parts[2] are missing.
		boolean isMobile = fieldText != null && fieldText.indexOf(":") != -1;

		PreparedStatement stmt = null;
		try {
			String sql = "delete from TsListField where FListId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, listId);
			// The delete always runs first, so the new order fully replaces the old one rather
			// than merging with it.
			int deleteCount = stmt.executeUpdate();

			// The delete statement is closed before stmt is reassigned, because the finally block
			// only closes the last statement held.
			if (fields.length > 0) {
				Closer.close(stmt);
				sql = "insert into TsListField set FListId=?, FFieldName=?, FIndex=?";
				// The two flag columns are appended only in mobile mode, so the parameter count of
				// the prepared statement matches the setters in the loop.
				if (isMobile) {
					sql += ", FIsNewRow=?, FAlignRight=?";
				}
				stmt = cn.prepareStatement(sql);
				for (int i = 0; i < fields.length; i++) {
					// parts[0] is the whole entry when it has no colon, so plain names pass
					// through unchanged.
					String[] parts = StringUtil.split(fields[i], ":");
					String fieldName = parts[0];
					stmt.setObject(1, listId);
					stmt.setString(2, fieldName);
					stmt.setInt(3, i + 1);
					if (isMobile) {
						// Only the exact text "1" sets a flag; any other value, including "true",
						// stores false.
						stmt.setBoolean(4, "1".equals(parts[1]));
						stmt.setBoolean(5, "1".equals(parts[2]));
					}
					stmt.addBatch();
				}
				stmt.executeBatch();
			}

			// The result counts the rows deleted plus the entries submitted, not the per-row batch
			// results, so re-saving three existing fields returns 6.
			return deleteCount + fields.length;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Appends one field to the end of a list through addField, with TsList as the master table and
	 * TsListField as the child table.
	 */
	public static int addListField(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID listId = UUID.fromString(args[0].getValue());
		String field = args[1].getValue();

		return addField(cn, "TsList", "TsListField", "FListId", listId, field);
	}

	/**
	 * Shared append routine for a master table and its child field table. It returns 0 without
	 * writing when the field is not defined in TsField for the master's unit, when the master row
	 * does not exist, or when the field is already attached.
	 */
	private static int addField(Connection cn, String masterTable, String table, String relationField, UUID masterId, String field) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The master and child table names are concatenated into the SQL, so only the fixed
			// names passed by the callers reach this text; the field name and id are bound
			// parameters.
			String sql = " select * from TsField where FUnitId = (select FUnitId from " + masterTable + " where FId = ?)" + " and FName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, masterId);
			stmt.setString(2, field);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}

			Closer.close(stmt, rs);
			// The left outer join still returns the master row when it has no child rows, with a
			// NULL FIndex, and the descending order puts the highest existing index first.
			sql = " select T.FIndex from " + masterTable + " M" + " left outer join " + table + " T on T." + relationField + " = M.FId"
			    + " where M.FId = ?" + " order by T.FIndex desc";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, masterId);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			// getInt returns 0 for SQL NULL, so an empty field list starts at 1; existing indices
			// 1..4 give 5.
			int index = rs.getInt("FIndex") + 1;

			Closer.close(stmt, rs);
			// This duplicate check runs after the index lookup, so an already attached field
			// returns 0 without inserting.
			sql = " select * from " + table + " where " + relationField + " = ? and FFieldName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, masterId);
			stmt.setString(2, field);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return 0;
			}

			Closer.close(stmt, rs);
			// The result is the insert's update count, normally 1.
			sql = " insert into " + table + " set " + relationField + " = ?, FFieldName = ?, FIndex = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, masterId);
			stmt.setString(2, field);
			stmt.setInt(3, index);
			return stmt.executeUpdate();
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * Moves or inserts a field next to an existing list field. The third argument is "before X" or
	 * "after X", matched case-insensitively on the first word. Any word other than "after" means
	 * before.
	 */
	public static int insertListField(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 3) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "3", args.length);
		}
		UUID listId = UUID.fromString(args[0].getValue());
		String field = args[1].getValue();
		String optionText = args[2].getValue();
		// Runs of spaces collapse to one before splitting, so "after   FUserId" still yields
		// exactly two parts.
		String[] options = StringUtil.split(optionText.replaceAll(" +", " "), " ");
		if (options.length != 2) {
			String message = "options format: '<before|after> <field>'. e.g., 'before FName', 'after FUserId'";
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_FORMAT, optionText, message);
		}
		// Because only "after" is tested, a value such as "beside FName" behaves like "before
		// FName".
		boolean after = options[0].equalsIgnoreCase("after");
		String existingField = options[1];

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = " select * from TsField where FUnitId = (select FUnitId from TsList where FId = ?)" + " and FName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, listId);
			stmt.setString(2, field);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}

			Closer.close(stmt, rs);
			// Removing the field's current row first turns the call into a move when the field is
			// already in the list, and the later insert re-adds it.
			sql = "delete from TsListField where FListId = ? and FFieldName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, listId);
			stmt.setString(2, field);
			int count = stmt.executeUpdate();

			Closer.close(stmt);
			// The anchor is looked up after the delete. When the anchor is not in the list, the
			// method returns here with only the delete count, and the field stays removed.
			sql = "select * from TsListField where FListId = ? and FFieldName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, listId);
			stmt.setString(2, existingField);
			rs = stmt.executeQuery();
			// count holds 0 or the number of rows deleted for the field.
			if (!rs.next()) {
				return count;
			}
			int index = rs.getInt("FIndex");

			Closer.close(stmt, rs);
			// "after" shifts rows strictly behind the anchor and "before" also shifts the anchor
			// itself. With the anchor at FIndex 3, after moves rows 4+ to 5+ and inserts at 4,
			// while before moves rows 3+ to 4+ and inserts at 3.
			sql = " update TsListField set FIndex = FIndex + 1"
			    + " where FListId = ? and FIndex " + (after ? ">" : ">=") + " ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, listId);
			stmt.setInt(2, index);
			count += stmt.executeUpdate();

			Closer.close(stmt);
			sql = "insert into TsListField set FListId = ?, FFieldName = ?, FIndex = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, listId);
			stmt.setString(2, field);
			// The shift has just freed this slot, so the new row takes index+1 for after and the
			// anchor's old index for before.
			stmt.setInt(3, after ? index + 1 : index);
			count += stmt.executeUpdate();

			Closer.close(stmt);
			return count;
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * Replaces all TsEditField rows of an edit screen with the given fields, numbered 1..n in the
	 * given order. It returns the deleted count plus the number of fields submitted.
	 */
	public static int setEditFields(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID editId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");

		PreparedStatement stmt = null;
		try {
			String sql = "delete from TsEditField where FEditId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, editId);
			int deleteCount = stmt.executeUpdate();

			if (fields.length > 0) {
				Closer.close(stmt);
				sql = "insert into TsEditField set FEditId = ?, FFieldName = ?, FIndex = ?";
				stmt = cn.prepareStatement(sql);
				for (int i = 0; i < fields.length; i++) {
					stmt.setObject(1, editId);
					stmt.setString(2, fields[i]);
					stmt.setInt(3, i + 1);
					stmt.addBatch();
				}
				stmt.executeBatch();
			}
			// Blank names produced by splitting, for example from a trailing comma, are counted
			// and inserted like any other entry.
			return deleteCount + fields.length;
		} finally {
			Closer.close(stmt);
		}
	}

	public static int addEditField(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID editId = UUID.fromString(args[0].getValue());
		String field = args[1].getValue();

		return addField(cn, "TsEdit", "TsEditField", "FEditId", editId, field);
	}

	/**
	 * Each of the following four one-line wrappers passes a fixed table name; only
	 * TsCopyIgnoreField goes through the unindexed setFields.
	 */
	public static int setQueryFormFields(Connection cn, RoutineArgument[] args) throws SQLException {
		return setFieldsWithIndex(cn, "TsQueryFormField", args);
	}

	public static int setCopyIgnoreFields(Connection cn, RoutineArgument[] args) throws SQLException {
		return setFields(cn, "TsCopyIgnoreField", args);
	}

	public static int setImportTemplateFields(Connection cn, RoutineArgument[] args) throws SQLException {
		return setFieldsWithIndex(cn, "TsImportTemplateField", args);
	}

	public static int setKeywordFields(Connection cn, RoutineArgument[] args) throws SQLException {
		return setFieldsWithIndex(cn, "TsKeywordField", args);
	}

	/**
	 * Replaces a unit's rows in an unordered field table. It inserts only names that exist in
	 * TsField for that unit, so unknown names are dropped silently and not counted.
	 */
	private static int setFields(Connection cn, String tableName, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID unitId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");

		PreparedStatement stmt = null;
		try {
			String sql = "delete from " + tableName + " where FUnitId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, unitId);
			int count = stmt.executeUpdate();

			if (fields.length > 0) {
				Closer.close(stmt);
				// The IN list gets one placeholder per field; three fields produce "in (?,?,?)"
				// bound at parameters 2..4 after the unit id at 1.
				sql = " insert into " + tableName + " (FUnitId, FFieldName)" + " select FUnitId, FName from TsField"
				    + " where FUnitId = ? and FName in (" + String.join(",", Collections.nCopies(fields.length, "?")) + ")";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, unitId);
				for (int i = 0; i < fields.length; i++) {
					stmt.setString(i + 2, fields[i]);
				}
				// Unlike the batch routines, this count is the real number of rows inserted by the
				// insert-select, added to the delete count.
				count += stmt.executeUpdate();
			}

			return count;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Replaces a unit's rows in an ordered field table, numbering the fields 1..n. A follow-up
	 * delete then removes any row whose name has no TsField entry for the unit.
	 */
	private static int setFieldsWithIndex(Connection cn, String tableName, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID unitId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");

		PreparedStatement stmt = null;
		try {
			String sql = "delete from " + tableName + " where FUnitId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, unitId);
			int deleteCount1 = stmt.executeUpdate();

			if (fields.length > 0) {
				Closer.close(stmt);
				sql = "insert into " + tableName + " set FUnitId = ?, FFieldName = ?, FIndex = ?";
				stmt = cn.prepareStatement(sql);
				for (int i = 0; i < fields.length; i++) {
					stmt.setObject(1, unitId);
					stmt.setString(2, fields[i]);
					stmt.setInt(3, i + 1);
					stmt.addBatch();
				}
				stmt.executeBatch();
			}

			// This cleanup runs even when no fields were given; the earlier delete leaves nothing
			// for it to match in that case.
			Closer.close(stmt);
			sql = " delete from " + tableName + " where FUnitId = ?"
			    + " and not exists ("
			    + " select 1 from TsField"
			    + " where FUnitId = " + tableName + ".FUnitId"
			    + " and FName = " + tableName + ".FFieldName"
			    + " )";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, unitId);
			int deleteCount2 = stmt.executeUpdate();

			// Unknown names are inserted and then deleted, so they are subtracted: two old rows
			// and three names with one unknown give 2 + 3 - 1 = 4. Their FIndex positions are left
			// unused.
			return deleteCount1 + fields.length - deleteCount2;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Replaces the order fields of a context. The third argument is a parallel comma list of
	 * directions, so it must hold at least as many entries as the field list.
	 */
	public static int setOrderFields(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 3) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "3", args.length);
		}
		UUID contextId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		String directionText = args[2].getValue();
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");
		// Directions are trimmed like field names, so "1, 0" pairs cleanly with "FA, FB".
		String[] directions = StringUtil.isEmpty(directionText) ? new String[0] : StringUtil.splitAndTrim(directionText, ",");

		PreparedStatement stmt = null;
		try {
			String sql = "delete from TsOrderField where FContextId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, contextId);
			int deleteCount = stmt.executeUpdate();

			if (fields.length > 0) {
				Closer.close(stmt);
				sql = "insert into TsOrderField set" + " FContextId = ?" + ", FFieldName = ?" + ", FDirection = ?" + ", FIndex = ?";
				stmt = cn.prepareStatement(sql);
				for (int i = 0; i < fields.length; i++) {
					stmt.setObject(1, contextId);
					stmt.setString(2, fields[i]);
					// Only "1" stores true in FDirection; anything else, such as "0" or "desc",
					// stores false.
					stmt.setBoolean(3, directions[i].equals("1"));
					stmt.setInt(4, i + 1);
					stmt.addBatch();
				}
				stmt.executeBatch();
			}

			return deleteCount + fields.length;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Replaces all TsDuplicationField rows of a duplication setting, numbered 1..n. It returns the
	 * deleted count plus the number of names submitted.
	 */
	public static int setDuplicationFields(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID duplicationId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");

		PreparedStatement stmt = null;
		try {
			String sql = "delete from TsDuplicationField where FDuplicationId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, duplicationId);
			int deleteCount = stmt.executeUpdate();

			if (fields.length > 0) {
				Closer.close(stmt);
				sql = "insert into TsDuplicationField set FDuplicationId = ?, FFieldName = ?, FIndex = ?";
				stmt = cn.prepareStatement(sql);
				for (int i = 0; i < fields.length; i++) {
					stmt.setObject(1, duplicationId);
					stmt.setString(2, fields[i]);
					stmt.setInt(3, i + 1);
					stmt.addBatch();
				}
				stmt.executeBatch();
			}

			return deleteCount + fields.length;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Same replace pattern as setDuplicationFields, but writes to TsDuplicationHintField for the
	 * same duplication id.
	 */
	public static int setDuplicationHintFields(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID duplicationId = UUID.fromString(args[0].getValue());
		String fieldText = args[1].getValue();
		String[] fields = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.splitAndTrim(fieldText, ",");

		PreparedStatement stmt = null;
		try {
			String sql = "delete from TsDuplicationHintField where FDuplicationId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, duplicationId);
			int deleteCount = stmt.executeUpdate();

			if (fields.length > 0) {
				Closer.close(stmt);
				sql = "insert into TsDuplicationHintField set FDuplicationId = ?, FFieldName = ?, FIndex = ?";
				stmt = cn.prepareStatement(sql);
				for (int i = 0; i < fields.length; i++) {
					stmt.setObject(1, duplicationId);
					stmt.setString(2, fields[i]);
					stmt.setInt(3, i + 1);
					stmt.addBatch();
				}
				stmt.executeBatch();
			}

			return deleteCount + fields.length;
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Rebuilds a form's field groups and field rows. Arguments are either the form id plus one
	 * text argument (flat list or nested text), or the form id followed by groups of four: name,
	 * group id, parent id text and a comma field list.
	 */
	public static int setFormFields(Connection cn, RoutineArgument[] args) throws SQLException {
		// The check accepts exactly 2 arguments or any count of the form 4n+1; a single argument
		// also passes and only clears the form.
		if (args.length != 2 && args.length % 4 != 1) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "4n + 1", args.length);
		}

		PreparedStatement stmt = null;
		try {
			UUID formId = UUID.fromString(args[0].getValue());
			String sql = "delete from TsFieldGroup where FFormId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			int count = stmt.executeUpdate();

			Closer.close(stmt);
			sql = "delete from TsFormField where FFormId = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			count += stmt.executeUpdate();
			Closer.close(stmt);

			if (args.length != 2) {
				// Keyed by parent id, with null standing for top-level groups, so each sibling set
				// numbers its groups 1, 2, 3 in argument order.
				Map<UUID, Integer> childCountMap = new HashMap<UUID, Integer>();
				for (int i = 1; i < args.length; i += 4) {
					String groupName = args[i].getValue();
					UUID groupId = UUID.fromString(args[i + 1].getValue());
					String parentText = args[i + 2].getValue();
					UUID parentId = StringUtil.isEmpty(parentText) ? null : UUID.fromString(parentText);
					String fieldText = args[i + 3].getValue();
					// Field names here are split without trimming, unlike the comma lists in the
					// other routines, so surrounding spaces stay in the stored names.
					String[] fieldNames = StringUtil.isEmpty(fieldText) ? new String[0] : StringUtil.split(fieldText, ",");
					// A parent's first child gets 1 and each later child gets the previous value
					// plus one. Two top-level groups and one child of the first therefore get
					// indices 1, 2 and 1.
					int index = childCountMap.containsKey(parentId) ? childCountMap.get(parentId) + 1 : 1;
					count += addGroup(cn, formId, groupId, groupName, parentId, index);
					count += setGroupFields(cn, formId, groupId, fieldNames);
					childCountMap.put(parentId, index);
				}
			} else {
				String data = args[1].getValue();
				if (!StringUtil.isEmpty(data)) {
					// Text with neither '(' nor '|' is a flat field list stored with a null group;
					// any group or row marker sends it to the nested parser.
					if (find(data, 0, '(', '|') == -1) {
						count += setGroupFields(cn, formId, null, StringUtil.split(data, ","));
					} else {
						count += setFormFields(cn, formId, data);
					}
				}
			}

			// Runs once, after all groups are written, so it sees the finished TsFieldGroup rows.
			TreeRoutine.refreshSerial(cn, "TsFieldGroup", "FFormId", null, null, null, null, null);
			return count;
		} finally {
			Closer.close(stmt);
		}
	}

	// Parses nested groups written as "(groupId,groupName,...)"; ",," escapes a comma in a group name,
	// and fields in one row are joined by '|'.
	private static int setFormFields(Connection cn, UUID formId, String data) throws SQLException {
		// groupIds holds the chain of open groups, whose top is the current parent. indices holds
		// one sibling counter per nesting level, and its bottom entry counts the top-level groups.
		// For example, "(<id1>,Main,FA|FB,(<id2>,Sub,FC))" creates Main at index 1, puts FA and FB
		// in Main at indices 1 and 2, creates Sub at index 1 under Main, and puts FC in Sub.
		int count = 0;
		int i = 0, n = data.length();
		Stack<UUID> groupIds = new Stack<UUID>();
		Stack<Integer> indices = new Stack<Integer>();
		indices.push(0);

		while (i < n) {
			char c = data.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '(') {
				// j ends the group id and k ends the name at the next ',' or ')', so the text must
				// be well formed for these positions to exist.
				int j = find(data, i + 1, ',');
				int k = find(data, j + 1, ',', ')');
				// A doubled comma is part of the name, so the search resumes past both characters;
				// "A,,B" becomes the name "A,B".
				while (data.charAt(k) == ',' && data.charAt(k + 1) == ',') {
					k = find(data, k + 2, ',', ')');
				}
				UUID groupId = UUID.fromString(data.substring(i + 1, j));
				String groupName = data.substring(j + 1, k).replaceAll(",,", ",");
				UUID parentId = groupIds.isEmpty() ? null : groupIds.peek();
				int index = indices.peek() + 1;
				count += addGroup(cn, formId, groupId, groupName, parentId, index);
				groupIds.push(groupId);
				// The current level's counter is updated to this group's index before a fresh 0
				// counter is pushed for its children.
				indices.set(indices.size() - 1, index);
				indices.push(0);
				// A comma after the name is skipped, but a ')' is left in place so the next pass
				// closes the group.
				i = data.charAt(k) == ',' ? k + 1 : k;
			} else if (c == ')') {
				groupIds.pop();
				indices.pop();
				// A comma after a group separates it from what follows, as between fields.
				i = (i + 1 < n && data.charAt(i + 1) == ',') ? i + 2 : i + 1;
			} else {
				// A field segment runs to the next ',' or ')', or to the end of the text when
				// neither remains.
				int k = find(data, i + 1, ',', ')');
				String segment = data.substring(i, k == -1 ? data.length() : k);
				// Fields joined by '|' form one row, and setGroupFields numbers each segment's
				// fields from 1, so "FA|FB" stores indices 1 and 2.
				String[] fieldNames = StringUtil.split(segment, "|");
				UUID groupId = groupIds.isEmpty() ? null : groupIds.peek();
				count += setGroupFields(cn, formId, groupId, fieldNames);
				i = k == -1 ? data.length() : (data.charAt(k) == ',' ? k + 1 : k);
			}
		}

		return count;
	}

	/**
	 * Appends one field to a form, after checking that it exists in TsField for the form's unit
	 * and is not already on the form. It goes into the group with the highest FTreeSerial, or
	 * among ungrouped fields when the form has no groups.
	 */
	public static int addFormField(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 2) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length);
		}
		UUID formId = UUID.fromString(args[0].getValue());
		String field = args[1].getValue();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = " select * from TsField where FUnitId = (select FUnitId from TsForm where FId = ?) and FName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setString(2, field);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}

			Closer.close(stmt, rs);
			sql = "select * from TsFormField where FFormId = ? and FFieldName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setString(2, field);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return 0;
			}

			UUID fieldGroupId = null;
			Closer.close(stmt, rs);
			// Taking the group with the highest tree serial selects a single target group for the
			// new field.
			sql = "select * from TsFieldGroup where FFormId = ? order by FTreeSerial desc limit 1";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				fieldGroupId = Cast.toUuid(rs.getString("FId"));
			}

			Closer.close(stmt, rs);
			if (fieldGroupId == null) {
				sql = "select max(FIndex) from TsFormField where FFormId = ? and FFieldGroupId is null";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, formId);
			} else {
				sql = "select max(FIndex) from TsFormField where FFieldGroupId = ?";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, fieldGroupId);
			}
			rs = stmt.executeQuery();
			// max over no rows still returns one row holding NULL, which getInt reads as 0, so the
			// first field in a group gets index 1.
			rs.next();
			int index = rs.getInt(1);

			Closer.close(stmt, rs);
			sql = "insert into TsFormField set FFormId = ?, FFieldName = ?, FIndex = ?";
			if (fieldGroupId != null) {
				sql += ", FFieldGroupId = ?";
			}
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setString(2, field);
			stmt.setInt(3, index + 1);
			if (fieldGroupId != null) {
				stmt.setObject(4, fieldGroupId);
			}
			return stmt.executeUpdate();
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * Moves or inserts a form field before or after an existing one. The new row joins the
	 * anchor's group, and the index shift is limited to that group or to the ungrouped fields.
	 */
	public static int insertFormField(Connection cn, RoutineArgument[] args) throws SQLException {
		if (args.length != 3) {
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "3", args.length);
		}
		UUID formId = UUID.fromString(args[0].getValue());
		String field = args[1].getValue();
		String optionText = args[2].getValue();
		String[] options = StringUtil.split(optionText.replaceAll(" +", " "), " ");
		if (options.length != 2) {
			String message = "options format: 'before FName', 'after FUserId'";
			throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_FORMAT, optionText, message);
		}
		boolean after = options[0].equalsIgnoreCase("after");
		String existingField = options[1];

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = " select * from TsField where FUnitId = (select FUnitId from TsForm where FId = ?)" + " and FName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setString(2, field);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}

			Closer.close(stmt, rs);
			sql = "delete from TsFormField where FFormId = ? and FFieldName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setString(2, field);
			int count = stmt.executeUpdate();

			Closer.close(stmt);
			sql = "select * from TsFormField where FFormId = ? and FFieldName = ?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setString(2, existingField);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return count;
			}
			int index = rs.getInt("FIndex");
			// A null group id means the anchor is ungrouped, which selects the "is null" update
			// below, because "= ?" with a null value matches no rows.
			UUID fieldGroupId = Cast.toUuid(rs.getObject("FFieldGroupId"));

			Closer.close(stmt, rs);
			// Both branches apply the same before/after rule as insertListField: shift rows at or
			// behind the anchor within its own group, then insert at the freed slot.
			if (fieldGroupId == null) {
				stmt.close();
				sql = " update TsFormField set FIndex = FIndex + 1"
				    + " where FFormId = ? and FFieldGroupId is null and FIndex " + (after ? ">" : ">=") + " ?";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, formId);
				stmt.setInt(2, index);
				count += stmt.executeUpdate();

				Closer.close(stmt);
				sql = "insert into TsFormField set FFormId = ?, FFieldName = ?, FIndex = ?";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, formId);
				stmt.setString(2, field);
				stmt.setInt(3, after ? index + 1 : index);
				count += stmt.executeUpdate();

				Closer.close(stmt);
			} else {
				stmt.close();
				sql = " update TsFormField set FIndex = FIndex + 1"
				    + " where FFormId = ? and FFieldGroupId = ? and FIndex " + (after ? ">" : ">=") + " ?";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, formId);
				stmt.setObject(2, fieldGroupId);
				stmt.setInt(3, index);
				count += stmt.executeUpdate();

				Closer.close(stmt);
				sql = "insert into TsFormField set FFormId = ?, FFieldGroupId = ?, FFieldName = ?, FIndex = ?";
				stmt = cn.prepareStatement(sql);
				stmt.setObject(1, formId);
				stmt.setObject(2, fieldGroupId);
				stmt.setString(3, field);
				stmt.setInt(4, after ? index + 1 : index);
				count += stmt.executeUpdate();

				Closer.close(stmt);
			}

			return count;
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * Returns the position of the first character at or after index that equals any of the given
	 * characters. It returns -1 when none is found or when index is already past the end.
	 */
	private static int find(String s, int index, char... chars) {
		for (int i = index, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			for (char target : chars) {
				if (c == target) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Inserts one TsFieldGroup row with the caller-computed sibling index; a null parentId makes
	 * the group a top-level group. It returns 1 for use in the callers' row counts.
	 */
	private static int addGroup(Connection cn, UUID formId, UUID groupId, String groupName, UUID parentId, int index) throws SQLException {
		PreparedStatement stmt = null;
		try {
			String sql = "insert into TsFieldGroup set FFormId=?, FId=?, FName=?, FParentId=?, FIndex=?";
			stmt = cn.prepareStatement(sql);
			stmt.setObject(1, formId);
			stmt.setObject(2, groupId);
			stmt.setString(3, groupName);
			stmt.setObject(4, parentId);
			stmt.setInt(5, index);

			stmt.execute();
		} finally {
			Closer.close(stmt);
		}
		return 1;
	}

	/**
	 * Batch-inserts the names into one group, or as ungrouped when groupId is null, with FIndex
	 * 1..n in array order. An empty array returns 0 before any statement is prepared.
	 */
	private static int setGroupFields(Connection cn, UUID formId, UUID groupId, String[] fieldNames) throws SQLException {
		if (fieldNames.length == 0) {
			return 0;
		}
		PreparedStatement stmt = null;
		try {
			String sql = "insert into TsFormField set FFormId=?, FFieldGroupId=?, FFieldName=?, FIndex=?";
			stmt = cn.prepareStatement(sql);
			for (int i = 0; i < fieldNames.length; i++) {
				stmt.setObject(1, formId);
				stmt.setObject(2, groupId);
				stmt.setString(3, fieldNames[i]);
				stmt.setInt(4, i + 1);
				stmt.addBatch();
			}
			stmt.executeBatch();
			// Returns the number of names submitted rather than the batch's per-row update counts.
			return fieldNames.length;
		} finally {
			Closer.close(stmt);
		}
	}
}
