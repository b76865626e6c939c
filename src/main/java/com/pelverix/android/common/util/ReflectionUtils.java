/*
 * Reads and writes a field by name through reflection. The field is looked up on the given owner
 * class rather than on the target's own class, so private fields of a superclass can be reached.
 */
package com.pelverix.android.common.util;

import com.pelverix.android.open.NPLog;

import java.lang.reflect.Field;

/**
 * Reads and writes fields that a class does not expose.
 */
public final class ReflectionUtils
{
	private ReflectionUtils()
	{
	}

	/**
	 * @return the value of the field declared by owner, or null when it can't be read.
	 */
	public static Object getField(Object target, String fieldName, Class<?> owner)
	{
		try
		{
			final Field field = owner.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (Exception e)
		{
			NPLog.d("Failed to read field " + fieldName + " of " + owner.getName() + ": " + e);
			return null;
		}
	}

	/**
	 * Sets the field declared by owner; a failure is only logged.
	 */
	public static void setField(Object target, String fieldName, Object value, Class<?> owner)
	{
		try
		{
			final Field field = owner.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(target, value);
		}
		catch (Exception e)
		{
			NPLog.e("Failed to set field " + fieldName + " of " + owner.getName() + ": " + e);
		}
	}
}
