package com.melrivex.jeedsql.routine;

/**
 * One literal argument of a JSQL java statement.
 */
public class RoutineArgument {
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_NULL = 3;

	private String value;
	private int type;

	/**
	 * A char value comes without its outer quotes; a null argument has a null value.
	 */
	public RoutineArgument(String value, int type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}
}
