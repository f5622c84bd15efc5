/*
 * Declares shared integer limits for table names, field names and character length.
 */
package com.melrivex.jeedsql.constant;

/**
 * basic constant
 *
 */
public class JsqlConstant {

	public static final int MAX_TABLE_NAME_LENGTH = 30;

	public static final int MAX_FIELD_NAME_LENGTH = 30;

	public static final int CHARACTER_MAX_LENGTH = 1000000;

}
