package com.ralnoro.commons.rest.collections.query;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.Literal;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.text.Collator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks a query expression and hands each function to the subclass: <code>and</code>,
 * <code>or</code>, <code>not</code> and <code>in</code> open and close a nesting level, and each
 * comparison becomes an attribute filter.
 *
 * @param <F> the type of the filter built
 */
public abstract class AbstractExpressionVisitor<F> implements QueryExpressionVisitor<F> {

	private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

	/**
	 * The query functions, matched to a function's name case-insensitively.
	 */
	public enum FunctionType {
		/**
		 * Constant names must match the query's function names, since functionType compares name()
		 * ignoring case.
		 */
		AND, OR, NOT, IN, EQ, NE, LT, LE, GT, GE, CONTAINS, STARTSWITH, ENDSWITH, ISNULL, BLANK
	}

	/**
	 * The {@link Collator} strength for string comparisons.
	 */
	protected int currentStrength = Collator.TERTIARY;

	/**
	 * A type left out of this set is refused with the same error as an unknown name.
	 */
	private final Set<FunctionType> supportedFunctions;

	private final Map<String, String> fieldMappings;

	/**
	 * @param supportedFunctions the functions this visitor accepts; the set itself is kept, so a
	 *                           subclass may fill it after this constructor
	 * @param fieldMappings      maps field names of the query to attribute names, may be null
	 */
	protected AbstractExpressionVisitor(Set<FunctionType> supportedFunctions, Map<String, String> fieldMappings) {
		this.supportedFunctions = supportedFunctions;
		this.fieldMappings = fieldMappings;
	}

	/**
	 * Called before the arguments of and, or, not or in are visited, and closeFunction after them,
	 * so the subclass can open and close a nesting level.
	 */
	protected abstract void initFunction(Function function, FunctionType type);

	protected abstract void closeFunction(Function function, FunctionType type);

	/**
	 * @param value the value to compare with, null for <code>isNull</code> and <code>blank</code>
	 */
	protected abstract void addAttributeFilter(String fieldName, FunctionType type, String value);

	@Override
	public void visit(Function function) {
		FunctionType type = functionType(function);
		List<Expression> arguments = function.getArguments();
		int count = arguments.size();

		switch (type) {
			case AND:
			case OR:
			case NOT:
				// not takes exactly one argument; and and or take at least one, so and() is
				// refused.
				checkArguments(function, type == FunctionType.NOT ? count == 1 : count > 0);
				initFunction(function, type);
				arguments.forEach(argument -> argument.accept(this));
				closeFunction(function, type);
				break;

			// in(field, a, b) is an equality test per value, joined by the subclass on close.
			case IN:
				// The field plus at least one value, so in(genre) alone is refused.
				checkArguments(function, count > 1);
				// Read before initFunction, so a field that is not a word fails before the
				// subclass opens a level.
				String fieldName = fieldName(function);
				initFunction(function, type);
				for (Expression value : arguments.subList(1, count)) {
					// Example: in(genre,a,b) gives two EQ filters on genre, for a and for b.
					addAttributeFilter(fieldName, FunctionType.EQ, text(function, value));
				}
				closeFunction(function, type);
				break;

			case ISNULL:
			case BLANK:
				checkArguments(function, count == 1);
				addAttributeFilter(fieldName(function), type, null);
				break;

			default:
				// Every other comparison takes a field and one value, as in eq(title,'Dune').
				checkArguments(function, count == 2);
				addAttributeFilter(fieldName(function), type, text(function, arguments.get(1)));
		}
	}

	/**
	 * A word or text stands where only a function may: as the argument of and, or or not.
	 */
	@Override
	public void visit(Literal literal) {
		throw new BadRequestException(
				l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_A_FUNCTION_FMT_TXT", literal.getValue()));
	}

	private FunctionType functionType(Function function) {
		for (FunctionType type : FunctionType.values()) {
			// The first constant whose name matches and which is supported wins.
			if (type.name().equalsIgnoreCase(function.getName()) && supportedFunctions.contains(type)) {
				return type;
			}
		}
		throw new BadRequestException(
				l10nBundle.formatMessage("COMMONS_REST_QUERY_UNKNOWN_FUNCTION_FMT_TXT", function.getName()));
	}

	private String fieldName(Function function) {
		String fieldName = text(function, function.getArguments().get(0));
		// A field with no mapping, or with null mappings, is used as written.
		return fieldMappings != null && fieldMappings.containsKey(fieldName) ? fieldMappings.get(fieldName) : fieldName;
	}

	private static String text(Function function, Expression argument) {
		// A nested function where a field or value belongs is refused with the arguments error.
		checkArguments(function, argument instanceof Literal);
		return ((Literal) argument).getValue();
	}

	private static void checkArguments(Function function, boolean valid) {
		if (!valid) {
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_ARGUMENTS_FMT_TXT", function.getName()));
		}
	}
}
