// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.constant;

import com.melrivex.common.basic.exception.DefaultMessageLoader;

import java.util.Collections;

public class BasicExceptionCode {

	/**
	 * toString() keeps this from being a compile-time constant, so reading it registers the text.
	 */
	public static final String UNEXPECTED = "Basic.Unexpected".toString();

	static {
		DefaultMessageLoader.addMessages(Collections.singletonMap(UNEXPECTED, "Unexpected error."));
	}
}
