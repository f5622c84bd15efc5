/*
 * Defines the message keys for JeedSQL exceptions and registers an English text template for each
 * with DefaultMessageLoader. The templates mark argument slots as ${0}, ${1} and so on. The
 * registration runs in the static initializer, so it happens once, when the class is first
 * initialized.
 */
package com.melrivex.jeedsql.constant;

import com.melrivex.common.basic.exception.DefaultMessageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * for all constants of JeedSql exception messages
 *
 */
public class JsqlExceptionCode {

	/**
	 * The toString() call keeps each field from being a compile-time constant. Reading any of
	 * these fields from another class therefore initializes this class and runs the static block
	 * that registers the messages. A bare literal would be inlined into the caller, and the
	 * messages might never be registered.
	 */
	public static final String DATABASE_NOT_SUPPORTED = "Jsql.DatabaseNotSupported".toString();
	public static final String DATABASE_OPERATION_FAILED = "Jsql.DatabaseOperationFailed".toString();
	public static final String DIALECT_NOT_SUPPORTED = "Jsql.DialectNotSupported".toString();

	/**
	 * These keys cover calls to Java routines from SQL. The message table below gives no template
	 * for JAVA_INVALID_ARGUMENT_VALUE.
	 */
	public static final String JAVA_INVALID_ARGUMENT_COUNT = "Jsql.JavaInvalidArgumentCount".toString();
	public static final String JAVA_INVALID_ARGUMENT_FORMAT = "Jsql.JavaInvalidArgumentFormat".toString();
	public static final String JAVA_INVALID_ARGUMENT_VALUE = "Jsql.JavaInvalidArgumentValue".toString();
	public static final String JAVA_NOT_SUPPORTED = "Jsql.JavaNotSupported".toString();
	public static final String JAVA_METHOD_NOT_REGISTERED = "Jsql.JavaMethodNotRegistered".toString();

	public static final String REDUNDANT_TOKEN = "Jsql.RedundantToken".toString();

	/**
	 * These keys cover parser recognition errors. Most of them take the expected item as argument
	 * 0 and the actual input as argument 1.
	 */
	public static final String UNWANTED_TOKEN = "Jsql.UnwantedToken".toString();
	public static final String MISSING_TOKEN = "Jsql.MissingToken".toString();
	public static final String MISMATCHED_TOKEN = "Jsql.MismatchedToken".toString();
	public static final String MISMATCHED_TREENODE = "Jsql.MismatchedTreeNode".toString();
	public static final String NO_VIABLE_ALT = "Jsql.NoViableAlt".toString();
	public static final String EARLY_EXIT = "Jsql.EarlyExit".toString();
	public static final String MISMATCHED_SET = "Jsql.MismatchedSet".toString();
	public static final String FAIL_PREDICATE = "Jsql.FailedPredicate".toString();

	/**
	 * These are the character-level counterparts of the parser keys above, used for lexing errors.
	 */
	public static final String MISMATCHED_CHARACTER = "Jsql.MismatchedCharacter".toString();
	public static final String LEXER_NO_VIABLE_ALT = "Jsql.LexerNoViableAlt".toString();
	public static final String LEXER_EARLY_EXIT = "Jsql.LexerEarlyExit".toString();
	public static final String LEXER_MISMATCHED_SET = "Jsql.LexerMismatchedSet".toString();

	/**
	 * These keys cover checks on data types, precision, scale, function arguments and constraints.
	 */
	public static final String INVALID_DATA_TYPE = "Jsql.InvalidDataType".toString();
	public static final String PRECISION_NOT_SUPPORTED = "Jsql.PrecisionNotSupported".toString();
	public static final String PRECISION_COUNT_INVALID = "Jsql.PrecisionCountInvalid".toString();
	public static final String PRECISION_OUT_OF_RANGE = "Jsql.PrecisionOutOfRange".toString();
	public static final String SCALE_OUT_OF_RANGE = "Jsql.ScaleOutOfRange".toString();
	public static final String ARGUMENT_COUNT_INVALID = "Jsql.ArgumentCountInvalid".toString();
	public static final String PKUQ_WITH_SAME_FIELDS = "Jsql.PkUqWithSameField".toString();
	public static final String SAME_CONSTRAINT_EXISTS = "Jsql.SameConstraintExists".toString();
	public static final String INVALID_STAR = "Jsql.InvalidStar".toString();
	public static final String INVALID_DATETIME_PART = "Jsql.InvalidDateTimePart".toString();

	/**
	 * These keys cover converting a raw database field type or default value into JeedSQL terms.
	 */
	public static final String RAW_TYPE_NOT_CONVERTABLE = "Jsql.RawTypeNotConvertable".toString();
	public static final String DEFAULT_VALUE_NOT_RECOGNIZABLE = "Jsql.DefaultValueNotRecognizable".toString();

	static {
		// The templates are collected in a local map and handed to the loader in a single call at
		// the end of the block.
		Map<String, String> messages = new HashMap<String, String>();
		messages.put(DATABASE_NOT_SUPPORTED, "Database '${0}' is not supported.");
		messages.put(DATABASE_OPERATION_FAILED, "Database operation failed.");
		messages.put(DIALECT_NOT_SUPPORTED, "Dialect '${0}' is not supported.");

		messages.put(JAVA_NOT_SUPPORTED,
				"Java routine cannot be used in addBatch and executeQuery method of Statement/PreparedStatement, along with the methods start with 'set' of PreparedStatement.");
		// Argument 0 is the expected count and argument 1 the given count, so a call with 2 and 3
		// gives "2 expected, 3 given".
		messages.put(JAVA_INVALID_ARGUMENT_COUNT, "Invalid argument count for Java routine: ${0} expected, ${1} given.");
		messages.put(JAVA_INVALID_ARGUMENT_FORMAT, "Invalid argument for Java routine: ${0}");
		messages.put(JAVA_METHOD_NOT_REGISTERED,
				"'${0}' is neither a valid Java full method name nor registered in JeedSQL.");

		messages.put(REDUNDANT_TOKEN, "Redundant input '${0}'.");

		// The slots are printed in reverse order: the template shows argument 1 (the actual input)
		// first and argument 0 (the expected item) second.
		messages.put(UNWANTED_TOKEN, "Extraneous input ${1}, expecting ${0}.");
		messages.put(MISSING_TOKEN, "Missing ${0} before ${1}.");
		messages.put(MISMATCHED_TOKEN, "Mismatched input ${1}, expecting ${0}.");
		messages.put(MISMATCHED_TREENODE, "Mismatched tree node ${1}, expecting ${0}.");
		messages.put(NO_VIABLE_ALT, "No viable alternative at input ${0}.");
		messages.put(EARLY_EXIT, "Required (...)+ loop did not match anything at input ${0}.");
		messages.put(MISMATCHED_SET, "Mismatched input ${1}, expecting set ${0}.");
		// The braces and question mark around ${1} are literal text, so the predicate is shown
		// wrapped as {…}?.
		messages.put(FAIL_PREDICATE, "Rule ${0} failed predicate: {${1}}?");

		messages.put(MISMATCHED_CHARACTER, "Mismatched character ${1}, expecting ${0}.");
		messages.put(LEXER_NO_VIABLE_ALT, "No viable alternative at character ${0}.");
		messages.put(LEXER_EARLY_EXIT, "Required (...)+ loop did not match anything at character ${0}.");
		messages.put(LEXER_MISMATCHED_SET, "Mismatched character ${1}, expecting set ${0}.");

		messages.put(INVALID_DATA_TYPE, "'${0}' is not a valid data type.");
		messages.put(PRECISION_NOT_SUPPORTED, "Data type '${0}' does not support precision.");
		messages.put(PRECISION_COUNT_INVALID, "Data type '${0}' should has ${1} precision(s).");
		messages.put(PRECISION_OUT_OF_RANGE, "The precision of data type '${0}' should between ${1} and ${2}.");
		// Unlike its neighbours, this template has no argument slots, so any arguments passed with
		// this key have no slot to fill.
		messages.put(SCALE_OUT_OF_RANGE, "The scale of 'decimal' data type should between 0 and it's precision.");
		messages.put(ARGUMENT_COUNT_INVALID, "Function '${0}' should has ${1} argument(s).");
		messages.put(PKUQ_WITH_SAME_FIELDS, "A primary key or unique constraint with same field(s) already exisis.");
		messages.put(SAME_CONSTRAINT_EXISTS, "A same constraint already exisis.");
		messages.put(INVALID_STAR, "Star cannot occur in functions except for count.");
		messages.put(INVALID_DATETIME_PART, "'${0}' is not a valid datetime part.");

		// Argument 0 is the field name and argument 1 the raw type name. The same order holds for
		// the default-value message below.
		messages.put(RAW_TYPE_NOT_CONVERTABLE, "Cannot convert field '${0}''s raw type '${1}' to JeedSQL.");
		messages.put(DEFAULT_VALUE_NOT_RECOGNIZABLE, "Field '${0}''s default value '${1}' is not to recognizable.");

		// If this call failed, the exception would abort class initialization. Later uses of the
		// class would then fail with NoClassDefFoundError.
		DefaultMessageLoader.addMessages(messages);
	}
	
}
