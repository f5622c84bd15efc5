/*
 * Maps short routine keys to full method names of the form package.Class.method, and maps
 * alternative full names to the same targets. The static block fills both maps when the class
 * loads and registers every key before aliasing it, since alias copies the name the key holds at
 * that moment. getFullName checks the registered keys first, then the alternative names, and
 * passes any other dotted name through unchanged.
 */
package com.melrivex.jeedsql.routine;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;

import java.util.HashMap;
import java.util.Map;

public class RoutineRegistry {

	/**
	 * Registered key to full method name; register replaces any earlier value for the same key.
	 */
	private static Map<String, String> map = new HashMap<String, String>();
	/**
	 * Alternative full name to the full name its key held when alias was called; later register
	 * calls for that key do not update these entries.
	 */
	private static Map<String, String> compatibleMap = new HashMap<String, String>();

	static {
		// Thirty keys are registered, split between general and quicksilver routines, each key
		// matching its method name except cleanWorkflow, which points to WorkflowRoutine.clean.
		register("addEditField",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.addEditField");
		register("addFormField",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.addFormField");
		register("addListField",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.addListField");
		register("cleanWorkflow",
				"com.melrivex.jeedsql.routine.quicksilver.WorkflowRoutine.clean");
		register("complementRelations",
				"com.melrivex.jeedsql.routine.quicksilver.RelationRoutine.complementRelations");
		register("createIndexIfNotExists",
				"com.melrivex.jeedsql.routine.general.IndexRoutine.createIndexIfNotExists");
		register("dropColumnCascade",
				"com.melrivex.jeedsql.routine.general.ColumnRoutine.dropColumnCascade");
		register("dropI18nViews",
				"com.melrivex.jeedsql.routine.quicksilver.I18nRoutine.dropI18nViews");
		register("dropIndexByColumn",
				"com.melrivex.jeedsql.routine.general.ColumnRoutine.dropIndexByColumn");
		register("dropIndexByName",
				"com.melrivex.jeedsql.routine.general.ColumnRoutine.dropIndexByName");
		register("insertFormField",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.insertFormField");
		register("insertListField",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.insertListField");
		register("refreshSerial",
				"com.melrivex.jeedsql.routine.quicksilver.TreeRoutine.refreshSerial");
		register("refreshUnits",
				"com.melrivex.jeedsql.routine.quicksilver.UnitRoutine.refreshUnits");
		register("runOnError",
				"com.melrivex.jeedsql.routine.general.ConditionalRoutine.runOnError");
		register("runOnSuccess",
				"com.melrivex.jeedsql.routine.general.ConditionalRoutine.runOnSuccess");
		register("runOnEmpty",
				"com.melrivex.jeedsql.routine.general.ConditionalRoutine.runOnEmpty");
		register("runOnExist",
				"com.melrivex.jeedsql.routine.general.ConditionalRoutine.runOnExist");
		register("runIgnoreError",
				"com.melrivex.jeedsql.routine.general.GeneralRoutine.runIgnoreError");
		register("setCopyIgnoreFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setCopyIgnoreFields");
		register("setDuplicationFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setDuplicationFields");
		register("setDuplicationHintFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setDuplicationHintFields");
		register("setEditFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setEditFields");
		register("setEditHiddenPages",
				"com.melrivex.jeedsql.routine.quicksilver.PageRoutine.setEditHiddenPages");
		register("setFormFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setFormFields");
		register("setImportTemplateFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setImportTemplateFields");
		register("setKeywordFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setKeywordFields");
		register("setListFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setListFields");
		register("setOrderFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setOrderFields");
		register("setQueryFormFields",
				"com.melrivex.jeedsql.routine.quicksilver.FieldRoutine.setQueryFormFields");

		// Each alias names the same method under a different class, for example
		// com.melrivex.jeedsql.extension.quicksilver.Unit.refreshUnits resolves to the
		// UnitRoutine.refreshUnits name above; createIndexIfNotExists and runIgnoreError have no
		// alias.
		alias("addEditField", "com.melrivex.jeedsql.extension.quicksilver.Field.addEditField");
		alias("addFormField", "com.melrivex.jeedsql.extension.quicksilver.Field.addFormField");
		alias("addListField", "com.melrivex.jeedsql.extension.quicksilver.Field.addListField");
		alias("cleanWorkflow", "com.melrivex.jeedsql.extension.quicksilver.Workflow.clean");
		alias("complementRelations", "com.melrivex.jeedsql.extension.quicksilver.Relation.complementRelations");
		alias("dropColumnCascade", "com.melrivex.jeedsql.extension.general.Column.dropColumnCascade");
		alias("dropI18nViews", "com.melrivex.jeedsql.extension.quicksilver.I18n.dropI18nViews");
		alias("dropIndexByColumn", "com.melrivex.jeedsql.extension.general.Column.dropIndexByColumn");
		alias("dropIndexByName", "com.melrivex.jeedsql.extension.general.Column.dropIndexByName");
		alias("insertFormField", "com.melrivex.jeedsql.extension.quicksilver.Field.insertFormField");
		alias("insertListField", "com.melrivex.jeedsql.extension.quicksilver.Field.insertListField");
		alias("refreshSerial", "com.melrivex.jeedsql.extension.quicksilver.Tree.refreshSerial");
		alias("refreshUnits", "com.melrivex.jeedsql.extension.quicksilver.Unit.refreshUnits");
		alias("runOnError", "com.melrivex.jeedsql.extension.general.ConditionalRunner.runOnError");
		alias("runOnSuccess", "com.melrivex.jeedsql.extension.general.ConditionalRunner.runOnSuccess");
		alias("runOnEmpty", "com.melrivex.jeedsql.extension.general.ConditionalRunner.runOnEmpty");
		alias("runOnExist", "com.melrivex.jeedsql.extension.general.ConditionalRunner.runOnExist");
		alias("setCopyIgnoreFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setCopyIgnoreFields");
		alias("setDuplicationFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setDuplicationFields");
		alias("setDuplicationHintFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setDuplicationHintFields");
		alias("setEditFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setEditFields");
		alias("setEditHiddenPages", "com.melrivex.jeedsql.extension.quicksilver.Page.setEditHiddenPages");
		alias("setFormFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setFormFields");
		alias("setImportTemplateFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setImportTemplateFields");
		alias("setKeywordFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setKeywordFields");
		alias("setListFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setListFields");
		alias("setOrderFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setOrderFields");
		alias("setQueryFormFields", "com.melrivex.jeedsql.extension.quicksilver.Field.setQueryFormFields");
	}

	/**
	 * Only static members are used, so no instances are created.
	 */
	private RoutineRegistry() {
	}

	/**
	 * Callers can add or override keys at run time; the value must be the full
	 * package.Class.method name that getFullName will return.
	 */
	public static void register(String key, String fullMethodName) {
		map.put(key, fullMethodName);
	}

	/**
	 * Fails with PlainSystemException when the key is unknown, which is why every alias call in
	 * the static block follows the register calls.
	 */
	public static void alias(String key, String oldFullMethodName) {
		if (!map.containsKey(key)) {
			throw new PlainSystemException(
					"call register() to specify the real method first.");
		}
		compatibleMap.put(oldFullMethodName, map.get(key));
	}

	/**
	 * A registered key wins over an identical alternative name. For example, "refreshUnits"
	 * returns the UnitRoutine name, "com.melrivex.jeedsql.extension.quicksilver.Unit.refreshUnits"
	 * returns the same name, "foo" throws JAVA_METHOD_NOT_REGISTERED, and "a.b.c" comes back as
	 * "a.b.c".
	 */
	public static String getFullName(String key) {
		if (map.containsKey(key)) {
			return map.get(key);
		} else if (compatibleMap.containsKey(key)) {
			return compatibleMap.get(key);
		} else if ((key.indexOf('.') == -1)) {
			throw new JsqlException(JsqlExceptionCode.JAVA_METHOD_NOT_REGISTERED, key);
		} else {
			// A dotted name in neither map is taken to be a full method name already, so methods
			// can be called without registering them.
			return key;
		}
	}

}
