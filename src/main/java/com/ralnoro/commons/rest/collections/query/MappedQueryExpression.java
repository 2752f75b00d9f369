package com.ralnoro.commons.rest.collections.query;

import com.ralnoro.commons.antlr.ParseException;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.Literal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the query expression held in one request parameter. Its syntax:
 * <pre>
 * function := name '(' [argument {',' argument}] ')'
 * argument := function | quoted | word
 * </pre>
 * A quoted text is enclosed in <code>'</code> or <code>"</code>, without escapes; a word is any run
 * of characters but white space and <code>,()'"</code>.
 */
public class MappedQueryExpression {

	private final String paramName;

	public MappedQueryExpression(String paramName) {
		this.paramName = paramName;
	}

	public Expression build(Map<String, String> params) throws ParseException {
		Parser parser = new Parser(params.get(paramName));
		Function function = parser.function();
		// Only white space may follow the outer call, so eq(a,b)x is refused.
		parser.end();
		return function;
	}

	private static final class Parser {

		/**
		 * Characters that end a word, as white space does.
		 */
		private static final String WORD_ENDS = ",()'\"";

		private final String text;
		/**
		 * Index of the next unread character; it only moves forward.
		 */
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		Function function() throws ParseException {
			String name = word();
			expect('(');
			return arguments(name);
		}

		void end() throws ParseException {
			if (!atEnd()) {
				throw error("the end");
			}
		}

		private Function arguments(String name) throws ParseException {
			List<Expression> arguments = new ArrayList<>();
			// f() gives a Function with an empty argument list.
			if (!next(')')) {
				do {
					// Arguments are separated by commas; a trailing comma, as in f(a,), fails as a
					// missing word.
					arguments.add(argument());
				} while (next(','));
				expect(')');
			}
			return new Function(name, arguments);
		}

		private Expression argument() throws ParseException {
			if (!atEnd() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')) {
				// The text ends at the next quote of the same kind, so the other kind may stand
				// inside, as in 'a"b'.
				int end = text.indexOf(text.charAt(pos), pos + 1);
				if (end < 0) {
					throw error("a closing quote");
				}
				Literal quoted = new Literal(text.substring(pos + 1, end));
				pos = end + 1;
				return quoted;
			}
			String word = word();
			// A word followed by '(' names a nested function; otherwise it is a literal.
			return next('(') ? arguments(word) : new Literal(word);
		}

		private String word() throws ParseException {
			// Called only to skip white space; the result is not needed.
			atEnd();
			int start = pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
					&& WORD_ENDS.indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			// An empty word, such as at ',' or ')' or the end of the text, is an error.
			if (start == pos) {
				throw error("a word");
			}
			return text.substring(start, pos);
		}

		/**
		 * Skips white space, then takes the character <code>c</code> if it comes next.
		 */
		private boolean next(char c) {
			if (!atEnd() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) throws ParseException {
			if (!next(c)) {
				throw error("'" + c + "'");
			}
		}

		/**
		 * Skips white space and tells whether the text ends here.
		 */
		private boolean atEnd() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			return pos == text.length();
		}

		private ParseException error(String expected) {
			// pos is counted from 0, after any white space has been skipped.
			return new ParseException("Expected " + expected + " at position " + pos + " of: " + text);
		}
	}
}
