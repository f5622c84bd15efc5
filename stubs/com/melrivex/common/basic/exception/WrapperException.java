// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.exception;

/**
 * Unchecked wrapper of a checked exception; getCause() gives the original.
 */
public class WrapperException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WrapperException(Throwable cause) {
		super(cause);
	}
}
