/*
 * Holds one parsed function call, its name and its argument expressions in order, and hands itself
 * to a visitor's Function overload.
 */
package com.ralnoro.commons.expr;

import java.util.List;

/**
 * A function call, such as <code>eq(title,'Dune')</code>.
 */
public class Function implements Expression {

	private final String name;
	private final List<Expression> arguments;

	public Function(String name, List<Expression> arguments) {
		this.name = name;
		// The list is kept as passed; AbstractExpressionVisitor reads it by position, with index 0
		// as the field name.
		this.arguments = arguments;
	}

	public String getName() {
		return name;
	}

	public List<Expression> getArguments() {
		return arguments;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}
}
