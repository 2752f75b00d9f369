package com.ralnoro.commons.rest.collections.query;

/**
 * Filters, sorts and pages a collection.
 *
 * @param <T> the type of the collection's items
 */
public interface QueryExecutor<T> {

	/**
	 * Paging comes from options.getPaging(); the result's count covers all matches, not just the
	 * page.
	 */
	QueryResult<T> searchCollection(QueryOptions options);
}
