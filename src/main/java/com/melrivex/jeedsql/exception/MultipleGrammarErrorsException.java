/*
 * Bundles several grammar errors into one exception whose message lists each error's own message
 * on a separate tab-indented line.
 */
package com.melrivex.jeedsql.exception;

public class MultipleGrammarErrorsException extends JsqlException {

	private static final long serialVersionUID = 2317888685879849679L;

	public MultipleGrammarErrorsException(Object... exceptions) {
		super("multiple grammar errors", exceptions);
	}
	
	/**
	 * 返回异常描述
	 */
	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("multiple grammar errors:");
		for(Object e : super.getParameters()) {
			// Each parameter is cast to Exception, so the constructor must be given exceptions
			// only.
			sb.append("\n\t").append(((Exception)e).getMessage());
		}
		return sb.toString();
	}
}
