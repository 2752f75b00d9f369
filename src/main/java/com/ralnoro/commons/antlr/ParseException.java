package com.ralnoro.commons.antlr;

/**
 * Thrown when a query expression does not follow its syntax.
 */
public class ParseException extends Exception {

	/**
	 * A checked exception: every caller of a parse must handle or declare it, unlike the unchecked
	 * HTTP exceptions.
	 */
	public ParseException(String message) {
		super(message);
	}
}
