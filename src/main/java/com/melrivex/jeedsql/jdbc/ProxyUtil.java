package com.melrivex.jeedsql.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * JDBC动态代理工具类
 */
public class ProxyUtil {
    /**
     * 取得动态代理类
     * @param target 目标对象
     * @param handler 处理器
     * @param interfaceClass 接口列表
     * @return 代理类
     */
    public static Object getProxy(Object target, InvocationHandler handler, Class<?>... interfaceClass) {
        // The proxy implements only the given interfaces, and this class's loader must be able to
        // see them.
        ClassLoader loader = ProxyUtil.class.getClassLoader();
        return Proxy.newProxyInstance(loader, interfaceClass, handler);
    }

}
