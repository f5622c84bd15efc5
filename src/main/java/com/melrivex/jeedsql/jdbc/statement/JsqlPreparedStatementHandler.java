/*
 * Handles calls on a proxied PreparedStatement whose SQL was translated once, when the connection
 * prepared it. Parameter setters are remapped through the TranslationResult from the caller's
 * positions to the translated statement's positions, and Boolean and UUID values are converted to
 * integers, longs or strings. When the result names a Java routine there is no driver statement:
 * setters, executeQuery and addBatch are rejected, and other execute methods run the routine
 * instead.
 */
package com.melrivex.jeedsql.jdbc.statement;

import com.melrivex.common.basic.util.UuidUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.jdbc.SqlTypes;
import com.melrivex.jeedsql.routine.RoutineExecutor;
import com.melrivex.jeedsql.translator.TranslationResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

public class JsqlPreparedStatementHandler implements InvocationHandler {

	private PreparedStatement target = null;
	private Connection jeedsqlConnection = null;
	private String dialectName = null;

	private TranslationResult result = null;

	/**
	 * Holds -2 while results come from the driver; after a routine runs it holds the routine's
	 * count, which getUpdateCount then returns and which makes getResultSet return null.
	 */
	private int updateCount = -2;
	private Method setIntMethod = null;

	public JsqlPreparedStatementHandler(PreparedStatement target,
			Connection jeedsqlConnection, String dialectName,
			TranslationResult result) {
		this.target = target;
		this.jeedsqlConnection = jeedsqlConnection;
		this.dialectName = dialectName;
		this.result = result;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
			String name = method.getName();
			// Only setters with an index and a value count here; a one-argument call such as
			// setFetchSize(int) falls through and is forwarded.
			boolean isSetMethod = name.startsWith("set") && args.length > 1;

			if (result.isJavaStatement()
					&& (isSetMethod || name.equals("executeQuery") || name
							.equals("addBatch"))) {
				throw new JsqlException(JsqlExceptionCode.JAVA_NOT_SUPPORTED);
			}

			if (name.equals("setBoolean")) {
				return setBoolean(method, args);
			} else if (name.equals("setNull")) {
				return setNull(method, args);
			} else if (isSetMethod) {
				return set(method, args);
			} else if (name.startsWith("execute")) {
				return execute(method, args);
			} else if (name.equals("getConnection")) {
				return jeedsqlConnection;
			} else if (name.equals("getUpdateCount")) {
				return updateCount == -2 ? target.getUpdateCount()
						: updateCount;
			} else if (name.equals("getResultSet")) {
				return updateCount == -2 ? JsqlHandlerUtil.getProxy(target
						.getResultSet()) : null;
			} else if (target == null && name.equals("close")) {
				return null;
			} else {
				return method.invoke(target, args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Object setBoolean(Method method, Object[] args) throws Throwable {
		if (setIntMethod == null) {
			setIntMethod = target.getClass().getMethod("setInt", int.class,
					int.class);
			setIntMethod.setAccessible(true);
		}
		// true becomes 1 and false becomes 0, then written through setInt at the translated
		// positions.
		args[1] = (Boolean) args[1] ? 1 : 0;
		return set(setIntMethod, args);
	}

	private Object setNull(Method method, Object[] args) throws Throwable {
		int sqlType = (Integer) args[1];
		if (sqlType == Types.BOOLEAN) {
			args[1] = Types.INTEGER;
		} else if (sqlType == SqlTypes.UUID) {
			args[1] = Types.VARCHAR;
		}
		return set(method, args);
	}

	private Object set(Method method, Object[] args) throws Throwable {
		int originIndex = (Integer) args[0];
		// One original parameter can appear at several translated positions, for example index 1
		// mapping to [1, 3], and the value is set at each; with a null list nothing is set.
		List<Integer> indices = result.getParameterIndex(originIndex);

		if (indices != null) {
			for (int index : indices) {
				if (args[1] instanceof UUID) {
					UUID uuid = (UUID) args[1];
					// UUIDs that UuidUtil reports as numeric are stored as a long, others as their
					// string form.
					if (UuidUtil.isNumber(uuid)) {
						target.setLong(index, UuidUtil.toLong(uuid));
					} else {
						target.setString(index, args[1].toString());
					}
				} else {
					args[0] = index;
					method.invoke(target, args);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	private Object execute(Method method, Object[] args) throws Throwable {
		if (result.isJavaStatement()) {
			updateCount = RoutineExecutor.execute(jeedsqlConnection, result);
			return method.getName().equals("execute") ? false : updateCount;
		} else {
			updateCount = -2;
			return JsqlHandlerUtil.getProxy(method.invoke(target, args));
		}
	}
}
