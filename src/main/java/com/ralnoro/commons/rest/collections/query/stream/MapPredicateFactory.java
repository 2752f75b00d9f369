/*
 * Builds stream filters on one key of a Map-valued bean property. Each filter turns the entry into
 * text and passes it to StringPredicateFactory's function-based predicates, so the comparator and
 * null rules stay the same as for String properties. entry is the shared reader: it reads the
 * property for each bean when the filter runs, so the map is looked up again for every bean
 * tested.
 */
package com.ralnoro.commons.rest.collections.query.stream;

import java.beans.PropertyDescriptor;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Predicates on the entry of a key in a Map bean property, with the rules of
 * {@link StringPredicateFactory}. A missing map or key is a null value.
 */
final class MapPredicateFactory {

	private MapPredicateFactory() {
	}

	static <T> Predicate<T> equals(PropertyDescriptor propDesc, String key, String value, Comparator<String> comparator) {
		return StringPredicateFactory.equals(entry(propDesc, key), value, comparator);
	}

	static <T> Predicate<T> lessThan(PropertyDescriptor propDesc, String key, String value, Comparator<String> comparator) {
		return StringPredicateFactory.lessThan(entry(propDesc, key), value, comparator);
	}

	static <T> Predicate<T> lessThanOrEqual(PropertyDescriptor propDesc, String key, String value,
			Comparator<String> comparator) {
		return StringPredicateFactory.lessThanOrEqual(entry(propDesc, key), value, comparator);
	}

	static <T> Predicate<T> startsWith(PropertyDescriptor propDesc, String key, String value, Comparator<String> comparator) {
		return StringPredicateFactory.startsWith(entry(propDesc, key), value, comparator);
	}

	static <T> Predicate<T> endsWith(PropertyDescriptor propDesc, String key, String value, Comparator<String> comparator) {
		return StringPredicateFactory.endsWith(entry(propDesc, key), value, comparator);
	}

	static <T> Predicate<T> contains(PropertyDescriptor propDesc, String key, String value, Comparator<String> comparator) {
		return StringPredicateFactory.contains(entry(propDesc, key), value, comparator);
	}

	static <T> Predicate<T> blank(PropertyDescriptor propDesc, String key) {
		return StringPredicateFactory.blank(entry(propDesc, key));
	}

	static <T> Predicate<T> isNull(PropertyDescriptor propDesc, String key) {
		// isNull is built here and not taken from StringPredicateFactory, because a missing map, a
		// missing key and a null entry must all test true.
		Function<T, String> entry = entry(propDesc, key);
		return bean -> entry.apply(bean) == null;
	}

	private static <T> Function<T, String> entry(PropertyDescriptor propDesc, String key) {
		return bean -> {
			// The cast expects the property to hold a Map; a property of another type fails with
			// ClassCastException when the predicate runs.
			Map<?, ?> map = (Map<?, ?>) ComparableUtils.read(propDesc, bean);
			Object value = map == null ? null : map.get(key);
			// Entries that are not Strings compare by their toString text, so numbers compare as
			// text and not by value.
			return value == null ? null : value.toString();
		};
	}
}
