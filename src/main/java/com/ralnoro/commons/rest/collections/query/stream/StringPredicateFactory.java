/*
 * Builds stream filters on String bean properties. Each PropertyDescriptor overload wraps the
 * property's getter in a text function and delegates to the matching function overload, which
 * MapPredicateFactory also calls directly with map entries. Every predicate goes through test: it
 * reads the text once per bean, decides a null by a fixed flag, and only for non-null text runs
 * the comparison with the caller's comparator.
 */
package com.ralnoro.commons.rest.collections.query.stream;

import java.beans.PropertyDescriptor;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * Predicates on String bean properties, comparing through a locale-sensitive comparator. A null
 * value sorts below every value, equals none and is blank; blank is also empty or white space
 * only.
 */
final class StringPredicateFactory {

	private StringPredicateFactory() {
	}

	static <T> Predicate<T> equals(PropertyDescriptor propDesc, String value, Comparator<String> comparator) {
		return equals(text(propDesc), value, comparator);
	}

	static <T> Predicate<T> lessThan(PropertyDescriptor propDesc, String value, Comparator<String> comparator) {
		return lessThan(text(propDesc), value, comparator);
	}

	static <T> Predicate<T> lessThanOrEqual(PropertyDescriptor propDesc, String value, Comparator<String> comparator) {
		return lessThanOrEqual(text(propDesc), value, comparator);
	}

	static <T> Predicate<T> startsWith(PropertyDescriptor propDesc, String value, Comparator<String> comparator) {
		return startsWith(text(propDesc), value, comparator);
	}

	static <T> Predicate<T> endsWith(PropertyDescriptor propDesc, String value, Comparator<String> comparator) {
		return endsWith(text(propDesc), value, comparator);
	}

	static <T> Predicate<T> contains(PropertyDescriptor propDesc, String value, Comparator<String> comparator) {
		return contains(text(propDesc), value, comparator);
	}

	static <T> Predicate<T> blank(PropertyDescriptor propDesc) {
		return blank(text(propDesc));
	}

	// The same predicates on text that a function reads from the bean, such as a map entry.

	static <T> Predicate<T> equals(Function<T, String> text, String value, Comparator<String> comparator) {
		return test(text, false, s -> comparator.compare(s, value) == 0);
	}

	static <T> Predicate<T> lessThan(Function<T, String> text, String value, Comparator<String> comparator) {
		// A null text counts as lower than any value, so lessThan and lessThanOrEqual match it and
		// equals does not.
		return test(text, true, s -> comparator.compare(s, value) < 0);
	}

	static <T> Predicate<T> lessThanOrEqual(Function<T, String> text, String value, Comparator<String> comparator) {
		return test(text, true, s -> comparator.compare(s, value) <= 0);
	}

	static <T> Predicate<T> startsWith(Function<T, String> text, String value, Comparator<String> comparator) {
		// Only a prefix of the value's length is compared. Example: s "Dune Messiah" and value
		// "dune" compare "Dune" with "dune", which a case-insensitive comparator finds equal; a
		// text shorter than the value never matches.
		return test(text, false, s -> s.length() >= value.length()
				&& comparator.compare(s.substring(0, value.length()), value) == 0);
	}

	static <T> Predicate<T> endsWith(Function<T, String> text, String value, Comparator<String> comparator) {
		// Takes the last value.length() characters of s; for s "Dune" and value "une" it compares
		// "une" with "une".
		return test(text, false, s -> s.length() >= value.length()
				&& comparator.compare(s.substring(s.length() - value.length()), value) == 0);
	}

	static <T> Predicate<T> contains(Function<T, String> text, String value, Comparator<String> comparator) {
		// Slides a window of the value's length across s, starting at index 0 and ending at
		// s.length() - value.length(). Example: s "abc" and value "bc" test windows 0 and 1, and
		// window 1 matches. If the value is longer than s, the bound is negative, the range is
		// empty and nothing matches. An empty value matches any non-null text.
		return test(text, false, s -> IntStream.rangeClosed(0, s.length() - value.length())
				.anyMatch(i -> comparator.compare(s.substring(i, i + value.length()), value) == 0));
	}

	static <T> Predicate<T> blank(Function<T, String> text) {
		// trim strips characters up to U+0020, so only those count as white space for blank.
		return test(text, true, s -> s.trim().isEmpty());
	}

	/**
	 * nullMatches decides a null text without calling the comparison, so the comparison lambdas
	 * never receive null.
	 */
	private static <T> Predicate<T> test(Function<T, String> text, boolean nullMatches, Predicate<String> test) {
		return bean -> {
			String s = text.apply(bean);
			return s == null ? nullMatches : test.test(s);
		};
	}

	private static <T> Function<T, String> text(PropertyDescriptor propDesc) {
		// The cast expects a String property; the getter is called for each bean when the
		// predicate runs.
		return bean -> (String) ComparableUtils.read(propDesc, bean);
	}
}
