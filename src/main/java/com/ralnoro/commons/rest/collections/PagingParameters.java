package com.ralnoro.commons.rest.collections;

/**
 * The page of a collection to return: the index of its first item and the most items it holds.
 */
public class PagingParameters {

	private final int start;
	private final int limit;

	/**
	 * No range checks: start and limit are kept as given, even negative values.
	 */
	public PagingParameters(int start, int limit) {
		this.start = start;
		this.limit = limit;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}
}
