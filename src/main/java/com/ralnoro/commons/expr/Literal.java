package com.ralnoro.commons.expr;

/**
 * A word or a quoted text, without its quotes.
 */
public class Literal implements Expression {

	private final String value;

	/**
	 * The value is empty for an empty quoted text such as ''.
	 */
	public Literal(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}
}
