/*
 * Wraps a ResultSet in a proxy driven by ResultSetHandler; any other value, such as an update
 * count or Boolean, is returned unchanged.
 */
package com.melrivex.jeedsql.jdbc.statement;

import com.melrivex.jeedsql.jdbc.ProxyUtil;
import com.melrivex.jeedsql.jdbc.resultset.ResultSetHandler;

import java.sql.ResultSet;

class JsqlHandlerUtil {

	public static Object getProxy(Object object) {
		if (object instanceof ResultSet) {
			ResultSetHandler handler = new ResultSetHandler((ResultSet) object);
			return ProxyUtil.getProxy(object, handler, ResultSet.class);
		} else {
			return object;
		}

	}

}
