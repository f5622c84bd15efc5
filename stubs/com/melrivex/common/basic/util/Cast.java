// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.util.UUID;

public class Cast {

	/**
	 * Null or blank gives null. A UUID is returned as is, and a number (or a text of digits) n
	 * gives its UUID form as in UuidUtil. Any other text must be a UUID string.
	 */
	public static UUID toUuid(Object value) {
		if (value == null || value instanceof UUID) {
			return (UUID) value;
		} else if (value instanceof Number) {
			return new UUID(0, ((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		return text.matches("\\d{1,18}") ? new UUID(0, Long.parseLong(text)) : UUID.fromString(text);
	}
}
