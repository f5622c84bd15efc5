// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.util.regex.Pattern;

public class FormatUtil {
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/**
	 * True for a plain decimal number such as 12, -1.5, 1. or 2E3. Null gives false.
	 */
	public static boolean isNumberFormat(String text) {
		return text != null && NUMBER.matcher(text).matches();
	}
}
