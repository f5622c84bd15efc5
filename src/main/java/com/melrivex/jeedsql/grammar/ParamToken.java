/*
 * A copy of a token that also records a parameter index, from which getAlias builds a placeholder
 * name.
 */
package com.melrivex.jeedsql.grammar;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * 参数Token
 */
public class ParamToken extends CommonToken {

	private static final long serialVersionUID = 4671400615384991998L;

	private int index;
	
	public ParamToken(Token token, int index) {
		super(token);
		this.index = index;
	}
	
	/**
	 * 获取参数的别名
	 * @return
	 */
	public String getAlias() {
		// The alias is a fixed marker character, then "F", then the index; for example, index 3
		// ends in "F3".
		return "\uffff" + "F" + index;
	}
}
