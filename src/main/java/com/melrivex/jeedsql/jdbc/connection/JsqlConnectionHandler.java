/*
 * Intercepts calls on a proxied JDBC Connection so that SQL passes through a dialect-specific
 * Translator before it reaches the driver. The constructor resolves the dialect from the wrapped
 * connection and picks one Translator that the statements made here share. createStatement returns
 * a proxied Statement that translates each SQL string when it runs, while prepareStatement and
 * prepareCall translate their SQL at once; other calls go straight to the wrapped connection.
 * Driver exceptions are unwrapped from InvocationTargetException so callers see the original
 * exception.
 */
package com.melrivex.jeedsql.jdbc.connection;

import com.melrivex.jeedsql.dialect.DialectUtil;
import com.melrivex.jeedsql.jdbc.ProxyUtil;
import com.melrivex.jeedsql.jdbc.statement.JsqlPreparedStatementHandler;
import com.melrivex.jeedsql.jdbc.statement.JsqlStatementHandler;
import com.melrivex.jeedsql.translator.TranslationResult;
import com.melrivex.jeedsql.translator.Translator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class JsqlConnectionHandler implements InvocationHandler {

	private Connection target;
	private String dialectName;
	private Translator translator;

	public JsqlConnectionHandler(Connection target) {
		this.target = target;
		dialectName = DialectUtil.getDialectName(target);
		translator = Translator.getInstance(dialectName);
	}

	public Connection getTarget() {
		return target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
			String name = method.getName();
			if (name.equals("createStatement")) {
				return createStatement(proxy, method, args);
			} else if (name.equals("prepareStatement")) {
				return prepareStatement(proxy, method, args,
						PreparedStatement.class);
			} else if (name.equals("prepareCall")) {
				return prepareStatement(proxy, method, args,
						CallableStatement.class);
			} else {
				return method.invoke(target, args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Object createStatement(Object proxy, Method method, Object[] args)
			throws Throwable {
		Statement stmt = (Statement) method.invoke(target, args);
		// The proxy, not the raw connection, is handed over so that getConnection on the statement
		// returns the wrapping connection.
		JsqlStatementHandler handler = new JsqlStatementHandler(stmt,
				(Connection) proxy, translator);
		return ProxyUtil.getProxy(stmt, handler, Statement.class);
	}

	private Object prepareStatement(Object proxy, Method method, Object[] args,
			Class<?> iface) throws Throwable {
		TranslationResult result = translator.translateForJdbc((String) args[0]);

		PreparedStatement stmt = null;
		// SQL that translates to a Java routine gets no driver statement; stmt stays null and the
		// handler runs the routine when an execute method is called.
		if (!result.isJavaStatement()) {
			args[0] = result.getResultSql();
			stmt = (PreparedStatement) method.invoke(target, args);
		}

		JsqlPreparedStatementHandler handler = new JsqlPreparedStatementHandler(
				stmt, (Connection) proxy, dialectName, result);
		return ProxyUtil.getProxy(stmt, handler, iface);
	}
}
