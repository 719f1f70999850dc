package com.rendato.connect2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hidden platform classes. Each call throws what reflection throws; the
 * callers catch it and fall back to their default.
 */
public class ReflectionUtil
{
	public static Class<?> getClass(String name) throws ClassNotFoundException
	{
		return Class.forName(name);
	}

	/**
	 * Value of the named field of obj (ignored for a static field), as type.
	 */
	public static Object getDeclaredField(Class<?> cls, String name, Object obj, Class<?> type) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return type == Integer.TYPE ? Integer.valueOf(field.getInt(obj)) : type.cast(field.get(obj));
	}

	public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) throws NoSuchMethodException
	{
		Method method = cls.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	/**
	 * Invokes method of cls on obj (ignored for a static method) with args.
	 */
	public static Object invoke(Class<?> cls, Object obj, Method method, Object... args) throws Exception
	{
		return method.invoke(obj, args);
	}
}
