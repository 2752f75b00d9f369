package com.ralnoro.commons.rest.collections.query;

import com.ralnoro.commons.expr.ExpressionVisitor;

/**
 * Visits a query expression and builds a filter from it.
 *
 * @param <F> the type of the filter
 */
public interface QueryExpressionVisitor<F> extends ExpressionVisitor {

	/**
	 * The filter built from the nodes this visitor has seen.
	 */
	F getFilter();
}
