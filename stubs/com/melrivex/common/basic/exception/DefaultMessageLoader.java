// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the message texts of exception codes.
 */
public class DefaultMessageLoader {
	private static final Map<String, String> messages = new ConcurrentHashMap<String, String>();

	/**
	 * Adds texts by code. A code added again takes the new text.
	 */
	public static void addMessages(Map<String, String> map) {
		messages.putAll(map);
	}

	/**
	 * Returns the text registered for the code, or null.
	 */
	public static String getMessage(String code) {
		return code == null ? null : messages.get(code);
	}
}
