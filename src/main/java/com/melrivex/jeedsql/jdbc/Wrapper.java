/*
 * Wraps a JDBC Connection in a dynamic proxy whose JsqlConnectionHandler receives every Connection
 * call, and can undo that wrapping. Driver.connect always asks for the wrapped form.
 */
package com.melrivex.jeedsql.jdbc;

import com.melrivex.jeedsql.jdbc.connection.JsqlConnectionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * JDBC包装类，用于包装特定对象，以提供相应的增强功能
 */
public class Wrapper {

    /**
     * 包装JDBC数据库连接
     * @param cn 数据库连接
     * @param translateSql 是否翻译SQL为标准形式
     * @return 包装后的数据库连接
     */
    public static Connection wrapConnection(Connection cn, boolean translateSql) {
        // With translateSql false the connection is returned as given. With true the proxy
        // implements only the Connection interface, so casting the result to a vendor class fails.
        if (translateSql) {
            JsqlConnectionHandler handler = new JsqlConnectionHandler(cn);
            cn = (Connection) ProxyUtil.getProxy(cn, handler, Connection.class);
        }
        return cn;
    }

    /**
     * 获取数据库连接的原始对象
     * @param cn 数据库连接
     * @return 数据库连接
     */
    @Deprecated
    public static Connection getRawConnection(Connection cn) {
        // Only a proxy whose handler is a JsqlConnectionHandler is unwrapped; any other connection
        // or proxy comes back unchanged.
        if (Proxy.isProxyClass(cn.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(cn);
            if (handler instanceof JsqlConnectionHandler) {
                cn = ((JsqlConnectionHandler) handler).getTarget();
            }
        }
        return cn;
    }

}
