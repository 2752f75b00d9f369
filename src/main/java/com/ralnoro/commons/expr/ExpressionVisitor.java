/*
 * Each Expression's accept calls the overload that matches its own node type.
 */
package com.ralnoro.commons.expr;

public interface ExpressionVisitor {

	void visit(Function function);

	void visit(Literal literal);
}
