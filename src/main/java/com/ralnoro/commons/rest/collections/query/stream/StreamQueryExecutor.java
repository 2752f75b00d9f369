package com.ralnoro.commons.rest.collections.query.stream;

import com.ralnoro.commons.antlr.ParseException;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.collections.PagingParameters;
import com.ralnoro.commons.rest.collections.query.MappedQueryExpression;
import com.ralnoro.commons.rest.collections.query.QueryExecutor;
import com.ralnoro.commons.rest.collections.query.QueryOptions;
import com.ralnoro.commons.rest.collections.query.QueryResult;
import com.ralnoro.commons.rest.collections.sort.SortByComparatorBuilder;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A {@link QueryExecutor} implementation that executes queries against a {@link Stream} created
 * from a collection of java bean POJOs.
 *
 */
public final class StreamQueryExecutor<T> implements QueryExecutor<T> {

	// Logging
	private static final Logger logger = LoggerFactory.getLogger(StreamQueryExecutor.class);

	private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

	private final Class<T> itemClass;
	private final List<SortKey> defaultSortKeys;
	private final PagingParameters defaultPaging;
	private final boolean pagingEnabled;
	private final boolean sortingEnabled;
	private final boolean filteringEnabled;
	/**
	 * The stream is consumed by the first searchCollection call. The executor is therefore good
	 * for a single query.
	 */
	private final Stream<T> stream;

	public static <T> Builder<T> builder(Stream<T> stream, Class<T> itemClass) {
		return new Builder<T>(stream, itemClass);
	}

	public static final class Builder<T> {

		private Stream<T> stream;
		private Class<T> itemClass;
		private List<SortKey> defaultSortKeys = new ArrayList<>();
		private PagingParameters defaultPaging;
		private boolean pagingEnabled = true;
		private boolean sortingEnabled = true;
		private boolean filteringEnabled = true;

		private Builder(Stream<T> stream, Class<T> itemClass) {
			this.stream = stream;
			this.itemClass = itemClass;
		}

		/**
		 * Adds default sort keys to apply if the sort key parameter is not specified in the
		 * {@link QueryOptions} passed into the {@link StreamQueryExecutor#searchCollection(QueryOptions)} method.
		 *
		 * @param sortKeys default sort keys to add
		 *
		 * @return a reference to this object.
		 */
		public Builder<T> defaultSortBy(SortKey... sortKeys) {
			if (sortKeys == null) {
				throw new IllegalArgumentException(l10nBundle.formatMessage("COMMONS_REST_QUERY_SORTKEY_NULL_TXT"));
			}
			// Keys are appended, so repeated calls add to the defaults and do not replace them.
			this.defaultSortKeys.addAll(Arrays.asList(sortKeys));
			return this;
		}

		/**
		 * Sets the default paging parameters to use if the paging parameters are not specified in the
		 * {@link QueryOptions} passed into the {@link StreamQueryExecutor#searchCollection(QueryOptions)} method.
		 *
		 * @param defaultPaging the default paging parameters
		 *
		 * @return a reference to this object.
		 */
		public Builder<T> defaultPagingParameters(PagingParameters defaultPaging) {
			this.defaultPaging = defaultPaging;
			return this;
		}

		public Builder<T> pagingEnabled(boolean pagingEnabled) {
			this.pagingEnabled = pagingEnabled;
			return this;
		}

		public Builder<T> sortingEnabled(boolean sortingEnabled) {
			this.sortingEnabled = sortingEnabled;
			return this;
		}

		public Builder<T> filteringEnabled(boolean filteringEnabled) {
			this.filteringEnabled = filteringEnabled;
			return this;
		}

		public StreamQueryExecutor<T> create() {
			return new StreamQueryExecutor<>(stream, itemClass, defaultSortKeys, defaultPaging, pagingEnabled,
					sortingEnabled, filteringEnabled);
		}
	}

	private StreamQueryExecutor(Stream<T> stream, Class<T> itemClass, List<SortKey> defaultSortKeys, PagingParameters defaultPaging, boolean pagingEnabled, boolean sortingEnabled, boolean filteringEnabled) {
		this.stream = stream;
		this.itemClass = itemClass;
		this.defaultSortKeys = defaultSortKeys;
		this.defaultPaging = defaultPaging;
		this.pagingEnabled = pagingEnabled;
		this.sortingEnabled = sortingEnabled;
		this.filteringEnabled = filteringEnabled;
	}

	@Override
	public QueryResult<T> searchCollection(QueryOptions options) {
		// Filtering, sorting and paging run in that order. Count is taken after filtering but
		// before paging, so it reports the total number of matches and not the page size.
		Stream<T> filteredStream = stream;

		///////////////////////////////////////
		// Filter the Stream ....
		// Only when filtering is enabled and the filter parameter is a non-blank string.
		if (filteringEnabled) {
			// The parameter is read as an Object because it may not be a String. Non-strings and
			// blank strings skip filtering without raising an error.
			final String FILTER = "filter";

			Object filterObj = options.getQueryParam(FILTER);
			logger.debug("Filtering stream using the filter '{}'", filterObj);

			// Check that the object is a non-empty string (it would need to be non-empty to be parsable)
			if (filterObj instanceof String && !filterObj.toString().trim().isEmpty()) {

				String filter = options.getQueryParam(FILTER).toString();
				try {
					// Build the expression for filtering
					MappedQueryExpression mappedQueryExpr = new MappedQueryExpression(FILTER);

					// Add our filter to the parameters map
					Map<String, String> params = new HashMap<>();
					params.put(FILTER, filter);

					logger.debug("Parsing the filter '{}' and turning into a predicate expression for filtering", filter);

					// Create the filter expression
					Expression queryExpr = mappedQueryExpr.build(params);

					// Visit the expression with the Visitor creating a predicate to filter the stream over.
					BeanExpressionVisitor<T> visitor = new BeanExpressionVisitor<>(itemClass, options.getFieldMappings(),
							options.getLocale());
					// The visitor is built per request, because it holds the locale, the field
					// mappings and a stack of state for one expression only.
					queryExpr.accept(visitor);

					// Get the resulting predicate.
					Predicate<T> filterPred = visitor.getFilter();

					logger.debug("Predicate for filter '{}' created. Filtering stream.", filter);

					// Filter the stream using the predicate
					filteredStream = filteredStream.filter(filterPred);
				} catch (ParseException e) {
					// Only parse failures become a bad request here. Unknown attributes and type
					// mismatches raise their own exceptions from inside the visitor.
					logger.debug("An error occurred parsing the filter parameter with value '" + options.getQueryParam(FILTER) + "'", e);
					throw new BadRequestException(
							l10nBundle.formatMessage("COMMONS_REST_QUERY_PARSE_ERROR_FMT_TXT", options.getQueryParam(FILTER)), e);
				}
			} else {
				logger.debug("The filter '{}' is empty skip filtering.", filterObj);
			}
		}

		//////////////////////////////////////////
		// Sort the stream ....
		// Only when sorting is enabled.
		if (sortingEnabled) {
			logger.debug("Sorting the stream with the specified query options '{}'", options);
			// With sorting enabled, the builder is always applied. The default keys fill in
			// when the options give no sort.
			filteredStream = filteredStream
					.sorted(SortByComparatorBuilder.builder(itemClass, options).defaultSortKeys(defaultSortKeys).create());
		}

		// we have to first materialize our stream as a collection in order to get the count ...
		List<T> filteredList = filteredStream.collect(Collectors.toList());
		// The whole filtered result is held in memory so that the count and the page can both come
		// from it.
		long count = filteredList.size();

		// now create a new stream as we can't reuse an old stream.
		Stream<T> pagedStream = filteredList.stream();

		/////////////////////////////////////////////////////////////////////
		// Apply paging to the filtered and sorted Stream if paging is enabled
		if (pagingEnabled) {
			// used specified paging parameters or default to what can be specified on the QueryExecutor object.
			PagingParameters pagingParameters = options.getPaging();
			// Paging given in the request takes precedence over the default. If neither is present
			// while paging is enabled, the call fails with an IllegalArgumentException. For
			// example, start 20 and limit 10 over 35 matches returns items 20 to 29 with a count
			// of 35.
			pagingParameters = pagingParameters != null ? pagingParameters : defaultPaging;
			if (pagingParameters == null) {
				logger.debug("No paging or default paging parameters were specified.");
				throw new IllegalArgumentException(l10nBundle.formatMessage("COMMONS_REST_QUERY_NO_PAGING_TXT"));
			}

			// paginate the stream using the evaluated the paging parameters.
			pagedStream = pagedStream.skip(pagingParameters.getStart()).limit(pagingParameters.getLimit());
		}

		logger.debug("Stream query execution complete returning QueryResult.");

		// Collect the items into a list and return the list of items and count inside the result object.
		return new QueryResult<>(options, pagedStream.collect(Collectors.toList()), count);
	}
}
