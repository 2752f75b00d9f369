package com.ralnoro.commons.expr;

/**
 * A node of a parsed query expression.
 */
public interface Expression {

	/**
	 * Double dispatch: each node calls the visit overload for its own class.
	 */
	void accept(ExpressionVisitor visitor);
}
