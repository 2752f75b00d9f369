/*
 * Builds stream filters that compare a bean property, read through a getter function, with a
 * parsed query value. equals, lessThan and lessThanOrEqual all go through compare and differ only
 * in how they treat null and in the test applied to the sign of compareTo. isNull reads the
 * property directly through ComparableUtils.
 */
package com.ralnoro.commons.rest.collections.query.stream;

import java.beans.PropertyDescriptor;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Predicates on Comparable bean properties. A null value sorts below every value and equals none.
 */
final class ComparablePredicateFactory {

	private ComparablePredicateFactory() {
	}

	static <T> Predicate<T> equals(Function<T, Comparable<Object>> getter, Comparable<?> value) {
		return compare(getter, value, false, order -> order == 0);
	}

	static <T> Predicate<T> lessThan(Function<T, Comparable<Object>> getter, Comparable<?> value) {
		return compare(getter, value, true, order -> order < 0);
	}

	static <T> Predicate<T> lessThanOrEqual(Function<T, Comparable<Object>> getter, Comparable<?> value) {
		return compare(getter, value, true, order -> order <= 0);
	}

	static <T> Predicate<T> isNull(PropertyDescriptor propDesc) {
		return bean -> ComparableUtils.read(propDesc, bean) == null;
	}

	private static <T> Predicate<T> compare(Function<T, Comparable<Object>> getter, Comparable<?> value,
			boolean nullMatches, IntPredicate test) {
		return bean -> {
			Comparable<Object> property = getter.apply(bean);
			// compareTo runs on the bean's property with the query value as its argument, so the
			// value must be of a type the property accepts. Example: property 5 and value 7 give a
			// negative order, so lessThan matches and equals does not.
			return property == null ? nullMatches : test.test(property.compareTo(value));
		};
	}
}
