// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unchecked exception carrying a code and its parameters.
 */
public class SystemException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private static final Pattern PATTERN = Pattern.compile("''|\\$\\{(\\d{1,9})\\}");

	private final String code;
	private final Object[] parameters;

	public SystemException(String code, Object... parameters) {
		this(code, (Throwable) null, parameters);
	}

	public SystemException(String code, Throwable cause, Object... parameters) {
		super(code, cause);
		this.code = code;
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	public String getCode() {
		return code;
	}

	public Object[] getParameters() {
		return parameters;
	}

	/**
	 * The code's registered text with ${n} replaced by parameter n and '' by one quote. A
	 * placeholder without parameter stays as written; a code without text is returned as is.
	 */
	@Override
	public String getMessage() {
		String text = DefaultMessageLoader.getMessage(code);
		if (text == null) {
			return code;
		}
		Matcher m = PATTERN.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String s = m.group();
			if (m.group(1) == null) {
				s = "'";
			} else if (Integer.parseInt(m.group(1)) < parameters.length) {
				s = String.valueOf(parameters[Integer.parseInt(m.group(1))]);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(s));
		}
		return m.appendTail(sb).toString();
	}
}
