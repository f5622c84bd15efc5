/*
 * Handles calls on a proxied plain Statement, translating each SQL string when it is executed or
 * added to a batch. The translated SQL replaces the caller's argument before the call is
 * forwarded, and any returned ResultSet is wrapped through JsqlHandlerUtil. SQL that translates to
 * a Java routine is run by RoutineExecutor on execute calls, but is rejected by executeQuery and
 * addBatch.
 */
package com.melrivex.jeedsql.jdbc.statement;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineExecutor;
import com.melrivex.jeedsql.translator.TranslationResult;
import com.melrivex.jeedsql.translator.Translator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;

public class JsqlStatementHandler implements InvocationHandler {

	private Statement target;
	private Connection jeedsqlConnection;
	private Translator translator;
	/**
	 * -2 means the last execution went to the driver; any other value is a routine's count,
	 * reported by getUpdateCount, and getResultSet then returns null.
	 */
	private int updateCount = -2;

	public JsqlStatementHandler(Statement target, Connection jeedsqlConnection,
			Translator translator) {
		this.target = target;
		this.jeedsqlConnection = jeedsqlConnection;
		this.translator = translator;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
			String name = method.getName();

			// executeBatch takes no SQL argument, so it is forwarded unchanged.
			if (name.startsWith("execute") && !name.equals("executeBatch")) {
				return execute(method, args);
			} else if (name.equals("addBatch")) {
				return addBatch(method, args);
			} else if (name.equals("getConnection")) {
				return jeedsqlConnection;
			} else if (name.equals("getUpdateCount")) {
				return updateCount == -2 ? target.getUpdateCount()
						: updateCount;
			} else if (name.equals("getResultSet")) {
				return updateCount == -2 ? JsqlHandlerUtil.getProxy(target
						.getResultSet()) : null;
			} else {
				return method.invoke(target, args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Object execute(Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		String sql = ((String) args[0]).trim();
		TranslationResult translationResult = translator
				.translateForJdbc(sql);
		if (translationResult.isJavaStatement()) {
			if (methodName.equals("executeQuery")) {
				throw new JsqlException(JsqlExceptionCode.JAVA_NOT_SUPPORTED);
			}

			updateCount = RoutineExecutor.execute(jeedsqlConnection,
					translationResult);
			// execute reports false, meaning no result set, while the other execute variants
			// return the routine's count.
			return methodName.equals("execute") ? false : updateCount;
		} else {
			updateCount = -2;
			args[0] = translationResult.getResultSql();
			return JsqlHandlerUtil.getProxy(method.invoke(target, args));
		}
	}

	private Object addBatch(Method method, Object[] args) throws Throwable {
		String sql = ((String) args[0]).trim();
		TranslationResult result = translator.translateForJdbc(sql);
		if (result.isJavaStatement()) {
			throw new JsqlException(JsqlExceptionCode.JAVA_NOT_SUPPORTED);
		} else {
			args[0] = result.getResultSql();
			return method.invoke(target, args);
		}
	}

}
