// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.exception;

/**
 * SystemException whose message is given as plain text.
 */
public class PlainSystemException extends SystemException {
	private static final long serialVersionUID = 1L;

	public PlainSystemException(String message) {
		super(message);
	}
}
