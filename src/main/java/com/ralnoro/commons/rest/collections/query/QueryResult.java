package com.ralnoro.commons.rest.collections.query;

import java.util.List;

/**
 * One page of the items that matched a query, and the count of all matches.
 */
public class QueryResult<T> {

	private final List<T> items;
	/**
	 * The count of all matches, which may exceed the size of items.
	 */
	private final long count;

	public QueryResult(QueryOptions options, List<T> items, long count) {
		this.items = items;
		this.count = count;
	}

	public List<T> getItems() {
		return items;
	}

	public long getCount() {
		return count;
	}
}
