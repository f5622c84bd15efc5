// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtil {

	/**
	 * Returns a new modifiable list; a null array gives an empty list.
	 */
	public static <T> List<T> toList(T[] array) {
		return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
	}
}
