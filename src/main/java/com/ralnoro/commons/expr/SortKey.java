package com.ralnoro.commons.expr;

/**
 * A field to sort by, and its direction.
 */
public class SortKey {

	private final String name;
	private final boolean ascending;

	/**
	 * ascending false means descending; the name is the query's field name, before any field
	 * mapping.
	 */
	public SortKey(String name, boolean ascending) {
		this.name = name;
		this.ascending = ascending;
	}

	public String getName() {
		return name;
	}

	public boolean isAscending() {
		return ascending;
	}
}
