// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SetUtil {

	/**
	 * Returns a new modifiable set; a null array gives an empty set.
	 */
	public static <T> Set<T> toSet(T[] array) {
		return array == null ? new HashSet<T>() : new HashSet<T>(Arrays.asList(array));
	}
}
