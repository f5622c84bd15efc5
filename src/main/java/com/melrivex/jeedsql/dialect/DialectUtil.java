/*
 * Detects which dialect a JDBC connection uses and strips proxy wrappers from connections.
 * getDialectName maps the database metadata to a DialectNames constant. getRawConnection unwraps
 * nested dynamic proxies until it reaches a plain connection or can go no further.
 */
package com.melrivex.jeedsql.dialect;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.jdbc.connection.JsqlConnectionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * for all methods of dialects
 *
 */
public class DialectUtil {

	/**
	 * @param cn
	 *            connection
	 * @return exact dialect name defined in constant class
	 */
	public static String getDialectName(Connection cn) {
		try {
			DatabaseMetaData dbmd = cn.getMetaData();
			String productName = dbmd.getDatabaseProductName();
			// Spaces are removed so that a name such as "SQL Server" matches "sqlserver".
			String lowerName = productName.toLowerCase().replaceAll(" ", "");
			String lowerVersion = dbmd.getDatabaseProductVersion().toLowerCase();
			// The first substring test that matches decides the result, so the order of these
			// branches matters.
			if (lowerName.indexOf("db2") != -1) {
				return DialectNames.DB2;
			} else if (lowerName.indexOf("oracle") != -1) {
				return DialectNames.ORACLE;
			} else if (lowerName.indexOf("sqlserver") != -1) {
				return DialectNames.SQLSERVER;
			} else if (lowerVersion.contains("mariadb")) {
				return DialectNames.MARIADB;
			} else if (lowerName.indexOf("mysql") != -1) {
				return DialectNames.MYSQL;
			} else if (lowerName.indexOf("postgresql") != -1) {
				return DialectNames.POSTGRESQL;
			} else if (lowerName.indexOf("h2") != -1) {
				return DialectNames.H2;
			} else {
				throw new JsqlException(JsqlExceptionCode.DATABASE_NOT_SUPPORTED, productName);
			}
		} catch (SQLException e) {
			throw new JsqlException("error occurs when getting dialect name", e);
		}
	}

	/**
	 * @param cn
	 *            possible wrapped connection
	 * @return raw connection
	 */
	public static Connection getRawConnection(Connection cn) {
		Connection next = cn;
		// For a JsqlConnectionHandler, its target is returned at once. Any other handler is
		// unwrapped through a public getTarget method found by reflection. The loop stops on a
		// non-Connection result or on any throwable and returns the last connection it reached.
		while (Proxy.isProxyClass(next.getClass())) {
			try {
				InvocationHandler handler = Proxy.getInvocationHandler(next);
				if (handler instanceof JsqlConnectionHandler) {
					return ((JsqlConnectionHandler) handler).getTarget();
				} else {
					Method method = handler.getClass().getMethod("getTarget");
					Object target = method.invoke(handler);
					if (target instanceof Connection) {
						next = (Connection) target;
					} else {
						break;
					}
				}
			} catch (Throwable e) {
				break;
			}
		}
		return next;
	}

}
