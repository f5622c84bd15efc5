// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern KEY_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Returns the first value that is neither null nor empty, or null.
	 */
	public static String coalesce(String[] values) {
		for (String value : values) {
			if (!isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Splits at every occurrence of the literal separator, keeping empty parts. Null or "" gives an
	 * empty array.
	 */
	public static String[] split(String text, String separator) {
		return isEmpty(text) ? new String[0] : text.split(Pattern.quote(separator), -1);
	}

	/**
	 * Like split, with every part trimmed.
	 */
	public static String[] splitAndTrim(String text, String separator) {
		String[] parts = split(text, separator);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Joins with ", ", e.g. {"a", "b"} gives "a, b".
	 */
	public static String join(String[] values) {
		return String.join(", ", values);
	}

	/**
	 * Repeats the text count times joined with ", ", e.g. ("?", 3) gives "?, ?, ?".
	 */
	public static String join(String text, int count) {
		return String.join(", ", Collections.nCopies(count, text));
	}

	/**
	 * Replaces every occurrence of the literal target. A null text stays null.
	 */
	public static String replace(String text, String target, String replacement) {
		return text == null ? null : text.replace(target, replacement);
	}

	/**
	 * Cuts the text to at most length characters. A null text stays null.
	 */
	public static String trunc(String text, int length) {
		return text == null || text.length() <= length ? text : text.substring(0, length);
	}

	/**
	 * Replaces each ${key} by the map's value. Keys missing from the map or mapped to null stay as
	 * written.
	 */
	public static String formatByKey(String text, Map<String, String> map) {
		Matcher m = KEY_PATTERN.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = map.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		return m.appendTail(sb).toString();
	}
}
