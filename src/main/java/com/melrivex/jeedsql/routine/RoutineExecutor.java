/*
 * Runs the Java routine named by a TranslationResult by looking up its class and a method taking
 * (Connection, RoutineArgument[]) that returns an int count, invoked with a null receiver so it
 * must be static. Failures surface as SQLException: a wrapped SQLException is rethrown as it is,
 * and anything else is wrapped in a new one.
 */
package com.melrivex.jeedsql.routine;

import com.melrivex.common.basic.exception.WrapperException;
import com.melrivex.common.basic.util.ReflectUtil;
import com.melrivex.jeedsql.translator.TranslationResult;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

public class RoutineExecutor {

	public static int execute(Connection connection,
			TranslationResult translationResult) throws SQLException {
		String className = translationResult.getJavaClassName();
		String methodName = translationResult.getJavaMethodName();
		RoutineArgument[] arguments = translationResult.getJavaArguments();
		return execute(connection, className, methodName, arguments);
	}

	public static int execute(Connection connection, String className,
			String methodName, RoutineArgument[] arguments) throws SQLException {
		Class<?> cls = ReflectUtil.getClass(className);
		Method method = ReflectUtil.getMethod(cls, methodName, Connection.class,
				RoutineArgument[].class);
		try {
			return (Integer) ReflectUtil.invoke(method, null, connection, arguments);
		} catch (WrapperException e) {
			if (e.getCause() instanceof SQLException) {
				throw (SQLException) e.getCause();
			} else {
				throw new SQLException(e);
			}
		} catch (Throwable e) {
			throw new SQLException(e);
		}
	}

}
