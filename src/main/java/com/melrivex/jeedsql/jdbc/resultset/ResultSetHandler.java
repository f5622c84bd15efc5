package com.melrivex.jeedsql.jdbc.resultset;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;

/**
 * Proxy handler for result sets returned by JSQL statements. Every call goes to the driver's
 * result set, and its exceptions reach the caller unwrapped.
 */
public class ResultSetHandler implements InvocationHandler {

	private ResultSet target;

	public ResultSetHandler(ResultSet target) {
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
