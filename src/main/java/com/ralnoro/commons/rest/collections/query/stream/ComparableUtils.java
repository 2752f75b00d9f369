package com.ralnoro.commons.rest.collections.query.stream;

import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.exceptions.http.ServerErrorException;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * Reads bean properties and turns query text into property values.
 */
public final class ComparableUtils {

	private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

	private ComparableUtils() {
	}

	/**
	 * @return a function that reads the property of a bean as a Comparable
	 */
	@SuppressWarnings("unchecked")
	public static <T> Function<T, Comparable<Object>> asComparable(PropertyDescriptor propDesc) {
		// The cast fixes only the type argument; callers must pick Comparable properties.
		return bean -> (Comparable<Object>) read(propDesc, bean);
	}

	/**
	 * Turns text into a value of the property's type: a number, a boolean, an enum constant, or a
	 * value of any type with a static <code>valueOf(String)</code> or <code>parse(CharSequence)</code>.
	 *
	 * @throws BadRequestException if the text does not parse
	 */
	public static Comparable<?> parseComparable(PropertyDescriptor propDesc, String text) {
		// Wraps a primitive type, such as int to Integer and boolean to Boolean, so a static parse
		// method is found.
		Class<?> type = MethodType.methodType(propDesc.getPropertyType()).wrap().returnType();
		// Boolean.valueOf takes any text, so text other than true or false is refused here.
		if (type == Boolean.class && !"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
			throw invalidValue(propDesc, text, null);
		}

		try {
			// A static method, so the target is null. Example: Integer.valueOf("12") gives 12; an
			// enum's valueOf takes only a constant's exact name.
			return (Comparable<?>) parser(type).invoke(null, text);
		} catch (InvocationTargetException e) {
			throw invalidValue(propDesc, text, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServerErrorException(l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_COMPARABLE_TXT"), e);
		}
	}

	static Object read(PropertyDescriptor propDesc, Object bean) {
		try {
			return propDesc.getReadMethod().invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new ServerErrorException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_READ_FAILED_FMT_TXT", propDesc.getName()), e);
		}
	}

	private static Method parser(Class<?> type) throws NoSuchMethodException {
		try {
			// valueOf(String) wins; parse(CharSequence) is tried only when there is no public
			// valueOf(String).
			return type.getMethod("valueOf", String.class);
		} catch (NoSuchMethodException e) {
			return type.getMethod("parse", CharSequence.class);
		}
	}

	private static BadRequestException invalidValue(PropertyDescriptor propDesc, String text, Throwable cause) {
		return new BadRequestException(
				l10nBundle.formatMessage("COMMONS_REST_QUERY_INVALID_VALUE_FMT_TXT", text, propDesc.getName()), cause);
	}
}
