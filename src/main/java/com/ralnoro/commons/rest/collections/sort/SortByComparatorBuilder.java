/*
 * Turns the sortBy query parameter, or the default keys set on the builder, into one Comparator
 * over beans of the item class. create parses the keys and chains one comparator per key with
 * thenComparing, so the first key decides and later keys only break ties. Each key is mapped
 * through the query's field mappings, resolved to a bean property by introspection and checked to
 * be comparable before its comparator is built. Call builder, then defaultSortKeys if needed, then
 * create; the defaults apply only when sortBy is missing, blank or not a String.
 */
package com.ralnoro.commons.rest.collections.sort;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.collections.query.QueryOptions;
import com.ralnoro.commons.rest.collections.query.stream.ComparableUtils;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.exceptions.http.ServerErrorException;
import com.ralnoro.commons.rest.support.LogMessages;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;
import com.ralnoro.commons.rest.util.SASStringComparatorFactory;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds the comparator that orders beans by the <code>sortBy</code> query parameter, a comma
 * separated list of <code>field[:ascending|:descending]</code>, or else by the default sort keys.
 * Strings compare by the collation of the query's locale, other values as Comparable; nulls come
 * first.
 */
public final class SortByComparatorBuilder<T> {

	private static final Logger logger = LoggerFactory.getLogger(SortByComparatorBuilder.class);

	private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

	private static final String SORT_BY = "sortBy";

	private final Class<T> itemClass;
	private final QueryOptions options;
	/**
	 * Empty until defaultSortKeys is called.
	 */
	private List<SortKey> defaultSortKeys = Collections.emptyList();

	private SortByComparatorBuilder(Class<T> itemClass, QueryOptions options) {
		this.itemClass = itemClass;
		this.options = options;
	}

	public static <T> SortByComparatorBuilder<T> builder(Class<T> itemClass, QueryOptions options) {
		return new SortByComparatorBuilder<>(itemClass, options);
	}

	/**
	 * The list is stored as given and read only in create; it must not be null, because create
	 * loops over it when there is no sortBy.
	 */
	public SortByComparatorBuilder<T> defaultSortKeys(List<SortKey> sortKeys) {
		this.defaultSortKeys = sortKeys;
		return this;
	}

	/**
	 * @throws BadRequestException if a sort key is malformed or names no comparable attribute
	 */
	public Comparator<T> create() {
		Object sortBy = options.getQueryParam(SORT_BY);
		// A sortBy value that is not a String falls back to the defaults, just like a missing or
		// blank one.
		List<SortKey> sortKeys = sortBy instanceof String && !sortBy.toString().trim().isEmpty()
				? parse(sortBy.toString()) : defaultSortKeys;

		// With no keys, every pair compares equal and the stable sort keeps the order.
		Comparator<T> comparator = (a, b) -> 0;
		for (SortKey sortKey : sortKeys) {
			// Example: "title,year:descending" sorts by title ascending, then by year descending
			// among equal titles.
			comparator = comparator.thenComparing(comparator(sortKey));
		}
		return comparator;
	}

	private static List<SortKey> parse(String sortBy) {
		List<SortKey> sortKeys = new ArrayList<>();
		// Each comma-separated entry is trimmed and then split on ':'. Example: " year:descending"
		// gives name "year", descending, and "year" alone sorts ascending.
		for (String sortKey : sortBy.split(",")) {
			String[] parts = sortKey.trim().split(":");
			// More than one colon, or a suffix other than exactly "ascending" or "descending", is
			// refused, and the suffix match is case-sensitive. A trailing colon, as in "year:",
			// leaves one part because split drops trailing empty strings, so that key sorts
			// ascending.
			if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("ascending|descending"))) {
				throw invalidSortKey(sortKey);
			}
			sortKeys.add(new SortKey(parts[0], parts.length == 1 || parts[1].equals("ascending")));
		}
		return sortKeys;
	}

	private Comparator<T> comparator(SortKey sortKey) {
		Map<String, String> fieldMappings = options.getFieldMappings();
		// Field mappings turn the query's name into the bean property name; names without a
		// mapping are used as given.
		String name = fieldMappings != null && fieldMappings.containsKey(sortKey.getName())
				? fieldMappings.get(sortKey.getName()) : sortKey.getName();
		// The property is matched by its exact, case-sensitive name. An unknown name, including
		// the empty one from "a,,b", is a bad request.
		PropertyDescriptor propDesc = Arrays.stream(propertyDescriptors())
				.filter(descriptor -> descriptor.getName().equals(name)).findFirst()
				.orElseThrow(() -> invalidSortKey(sortKey.getName()));
		Class<?> type = propDesc.getPropertyType();
		// Primitive properties pass because reading them boxes the value into a Comparable
		// wrapper. Other types must implement Comparable, which rules out the class property that
		// every bean has.
		if (!type.isPrimitive() && !Comparable.class.isAssignableFrom(type)) {
			throw invalidSortKey(sortKey.getName());
		}

		// Strings compare through a tertiary-strength comparator for the query's locale, built
		// anew for each sort key.
		Comparator<String> strings = SASStringComparatorFactory.createSASStringComparator(Collator.TERTIARY,
				options.getLocale());
		// Only properties declared as String use the collator; boxed primitives and other
		// Comparable types use their natural order.
		Comparator<Comparable<Object>> values = String.class == type
				? (a, b) -> strings.compare(a.toString(), b.toString()) : Comparator.naturalOrder();
		// nullsFirst handles null property values, so the value comparator never receives null.
		Comparator<T> comparator = Comparator.comparing(ComparableUtils.asComparable(propDesc),
				Comparator.nullsFirst(values));
		// reversed flips the whole key comparator, including its null rule, so descending keys put
		// nulls last.
		return sortKey.isAscending() ? comparator : comparator.reversed();
	}

	private PropertyDescriptor[] propertyDescriptors() {
		try {
			// Introspection also covers superclasses, so inherited getters can serve as sort keys.
			return Introspector.getBeanInfo(itemClass).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			// The exception is passed as the trailing argument, so the logger records it as the
			// throwable.
			logger.error(LogMessages.QUERY_INTROSPECTION_FAILED, itemClass.getCanonicalName(), e);
			throw new ServerErrorException(l10nBundle.formatMessage("COMMONS_REST_QUERY_BEAN_EXPR_CREATE_TXT"), e);
		}
	}

	private static BadRequestException invalidSortKey(String sortKey) {
		return new BadRequestException(l10nBundle.formatMessage("COMMONS_REST_QUERY_SORT_BY_FMT_TXT", sortKey));
	}
}
