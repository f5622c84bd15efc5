// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.util.UUID;

/**
 * A number n is held as the UUID whose high 64 bits are zero and low 64 bits are n, e.g. 123 is
 * 00000000-0000-0000-0000-00000000007b.
 */
public class UuidUtil {

	public static boolean isNumber(UUID uuid) {
		return uuid.getMostSignificantBits() == 0;
	}

	public static long toLong(UUID uuid) {
		return uuid.getLeastSignificantBits();
	}
}
