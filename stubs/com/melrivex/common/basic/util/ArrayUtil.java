// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Objects;

public class ArrayUtil {

	public static <T> boolean contains(T[] array, T value) {
		for (T element : array) {
			if (Objects.equals(element, value)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Class<T> componentType, Collection<? extends T> collection) {
		return collection.toArray((T[]) Array.newInstance(componentType, collection.size()));
	}

	public static String[] toStringArray(Collection<String> collection) {
		return collection.toArray(new String[collection.size()]);
	}
}
