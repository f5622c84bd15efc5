package com.melrivex.jeedsql.exception;

import com.melrivex.common.basic.exception.SystemException;

/**
 * 基础Jsql异常类。JeedSQL中所有异常都继承此类。
 */
public class JsqlException extends SystemException {
	private static final long serialVersionUID = 8378772070181917700L;
	
	/**
	 * 创建异常
	 * @param code	异常代码
	 * @param parameters	参数
	 */
	public JsqlException(String code, Object... parameters) {
		// The parameters are passed up as they are. MultipleGrammarErrorsException reads them back
		// through getParameters().
		super(code, parameters);
	}
	
	/**
	 * 创建异常
	 * @param code	异常代码
	 * @param cause	原始异常
	 * @param parameters	参数
	 */
	public JsqlException(String code, Throwable cause, Object... parameters) {
		super(code, cause, parameters);
	}
}
