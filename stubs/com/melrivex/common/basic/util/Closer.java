// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

public class Closer {

	/**
	 * Closes each non-null resource in order, ignoring any failure.
	 */
	public static void close(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}
}
