package com.ralnoro.commons.rest.collections.query;

import com.ralnoro.commons.rest.collections.PagingParameters;

import java.util.Locale;
import java.util.Map;

/**
 * The options of a collection query: the request's query parameters (such as <code>filter</code>
 * and <code>sortBy</code>), the paging, the locale for string comparisons and the mappings of
 * field names to attribute names.
 */
public class QueryOptions {

	/**
	 * Values may be of any type; the sort builder, for one, uses sortBy only when it is a String.
	 */
	private final Map<String, ?> queryParams;
	private final PagingParameters paging;
	private final Locale locale;
	private final Map<String, String> fieldMappings;

	public QueryOptions(Map<String, ?> queryParams, PagingParameters paging, Locale locale,
			Map<String, String> fieldMappings) {
		this.queryParams = queryParams;
		this.paging = paging;
		this.locale = locale;
		this.fieldMappings = fieldMappings;
	}

	/**
	 * Null when the parameter is absent.
	 */
	public Object getQueryParam(String name) {
		return queryParams.get(name);
	}

	public PagingParameters getPaging() {
		return paging;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * May be null, in which case field names are used as written.
	 */
	public Map<String, String> getFieldMappings() {
		return fieldMappings;
	}
}
