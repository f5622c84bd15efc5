// Stands in for the maker's common library com.melrivex.common.basic, which is not available.
// Contains only what this project calls.
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.exception.WrapperException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection calls whose checked exceptions come back as WrapperException.
 */
public class ReflectUtil {

	public static Class<?> getClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new WrapperException(e);
		}
	}

	public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
		try {
			return cls.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * An exception thrown by the method itself is wrapped as it is, so getCause() gives it.
	 */
	public static Object invoke(Method method, Object target, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw new WrapperException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new WrapperException(e);
		}
	}
}
