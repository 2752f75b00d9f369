/*
 * Builds one Predicate that filters beans by walking a parsed query expression. initFunction
 * pushes an empty list for each opened function, and addAttributeFilter turns each leaf comparison
 * into a predicate over a bean property found by JavaBeans introspection, appending it to the list
 * on top. closeFunction pops that list and folds it with and, or or negate into the list below it.
 * getFilter then returns the single predicate left at the bottom. The stack is per-instance state
 * and getFilter pops it, so one visitor serves one expression walk.
 */
package com.ralnoro.commons.rest.collections.query.stream;

import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.collections.query.AbstractExpressionVisitor;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.exceptions.http.ServerErrorException;
import com.ralnoro.commons.rest.support.LogMessages;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;
import com.ralnoro.commons.rest.util.SASStringComparatorFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * An Expression Visitor that visits a query expression and creates a predicate that can be
 * used to filter a collection of Java Bean POJO's in a stream.
 * 
 * @param <T> The POJO Java Bean type
 */
class BeanExpressionVisitor<T> extends AbstractExpressionVisitor<Predicate<T>> {

	// Logging
	private static final Logger logger = LoggerFactory.getLogger(BeanExpressionVisitor.class);
	
	/**
	 * Supplies the localized texts for the BadRequestException and ServerErrorException messages
	 * thrown here.
	 */
	private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

	/**
	 * Each element collects the predicates of one open function, and the top element belongs to
	 * the innermost one. The bottom list ends up holding the finished filter.
	 */
	private final Stack<List<Predicate<T>>> expressionStack;

	/**
	 * Resolved once in the constructor; every attribute filter searches its property descriptors
	 * by name.
	 */
	private final BeanInfo beanInfo;

	/**
	 * Passed with the inherited currentStrength to the comparator factory for every String and Map
	 * comparison, so string ordering and equality follow this locale's collation rules.
	 */
	private final Locale locale;

	// TODO move this to super ?
	private static Set<FunctionType> SUPPORTED_FUNCTIONS = ConcurrentHashMap.newKeySet();

	/**
	 * Same as the three-argument constructor with no field mappings.
	 */
	BeanExpressionVisitor(Class<T> beanClazz, Locale locale) {
		this(beanClazz, null, locale);
	}

	/**
	 * Constructor, validates {@link Introspector#getBeanInfo(Class)} works on the passed in
	 * <code>beanClazz</code> and stores the resulting {@link BeanInfo} object.
	 *
	 * @param beanClazz The class for which to create a filtering expression.
	 * @param fieldMappings mappings of field names, may be null
	 * @param locale    the {@link Locale} to use for string comparisons
	 * @throws ServerErrorException if the bean class cannot be introspected
	 */
	BeanExpressionVisitor(Class<T> beanClazz, Map<String, String> fieldMappings, Locale locale) {
		// The shared static set is passed to the superclass before it is filled here. Every
		// instance adds the same fifteen function types, so repeated construction leaves the set's
		// contents the same; the set is concurrent, so visitors built on several threads at once
		// do not damage it.
		super(SUPPORTED_FUNCTIONS, fieldMappings);

		SUPPORTED_FUNCTIONS.add(FunctionType.AND);
		SUPPORTED_FUNCTIONS.add(FunctionType.OR);
		SUPPORTED_FUNCTIONS.add(FunctionType.NOT);
		SUPPORTED_FUNCTIONS.add(FunctionType.IN);
		SUPPORTED_FUNCTIONS.add(FunctionType.EQ);
		SUPPORTED_FUNCTIONS.add(FunctionType.NE);
		SUPPORTED_FUNCTIONS.add(FunctionType.LT);
		SUPPORTED_FUNCTIONS.add(FunctionType.LE);
		SUPPORTED_FUNCTIONS.add(FunctionType.GT);
		SUPPORTED_FUNCTIONS.add(FunctionType.GE);
		SUPPORTED_FUNCTIONS.add(FunctionType.CONTAINS);
		SUPPORTED_FUNCTIONS.add(FunctionType.STARTSWITH);
		SUPPORTED_FUNCTIONS.add(FunctionType.ENDSWITH);
		SUPPORTED_FUNCTIONS.add(FunctionType.ISNULL);
		SUPPORTED_FUNCTIONS.add(FunctionType.BLANK);

		this.expressionStack = new Stack<>();
		this.locale = locale;

		// A bean class that cannot be introspected is reported as a server error rather than a bad
		// request, because the fault lies in the bean class and not in the query.
		try {
			beanInfo = Introspector.getBeanInfo(beanClazz);
		} catch (IntrospectionException e) {
			logger.error(LogMessages.QUERY_INTROSPECTION_FAILED, beanClazz.getCanonicalName(), e);
			throw new ServerErrorException(l10nBundle.formatMessage("COMMONS_REST_QUERY_BEAN_EXPR_CREATE_TXT"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.commons.rest.collections.query.QueryExpressionVisitor#getFilter()
	 */
	@Override
	public Predicate<T> getFilter() {
		// Example: for and(eq, gt) the pushed list receives two predicates; closeFunction pops it,
		// finds the stack empty, creates a new bottom list and adds the combined predicate,
		// leaving exactly one list with one entry.
		if (expressionStack.size() == 1) {
			// Popping empties the stack, so a second call returns the match-all predicate.
			List<Predicate<T>> expressions = expressionStack.pop();
			if (expressions.size() == 1) {
				return expressions.iterator().next();
			}
		}

		// Always return "true" when the stack does not hold exactly one expression.
		return p -> true;
	}

	@Override
	protected void initFunction(Function function, FunctionType type) {
		// The list receives operand predicates until closeFunction for the same function pops it.
		expressionStack.push(new ArrayList<>());
	}

	@Override
	protected void closeFunction(Function function, FunctionType type) {
		// Closing with nothing pushed is ignored rather than failing on pop.
		if (expressionStack.isEmpty())
			return;

		// The operands are popped before folding, so getCurrentExpressionList then points at the
		// enclosing function's list, or creates a fresh bottom list.
		List<Predicate<T>> expressions = expressionStack.pop();
		switch (type) {
			case AND:
				Iterator<Predicate<T>> iter = expressions.iterator();
				// An AND whose list collected nothing makes iter.next() throw
				// NoSuchElementException.
				Predicate<T> fullPredicate = iter.next();
				while (iter.hasNext()) {
					// Folds left to right: [p1, p2, p3] becomes (p1 and p2) and p3, which stops at
					// the first false.
					fullPredicate = fullPredicate.and(iter.next());
				}
				getCurrentExpressionList().add(fullPredicate);
				break;

			// IN shares OR's fold, so a bean matches when any collected predicate matches.
			case IN:
			case OR:
				iter = expressions.iterator();
				fullPredicate = iter.next();
				while (iter.hasNext()) {
					fullPredicate = fullPredicate.or(iter.next());
				}
				getCurrentExpressionList().add(fullPredicate);
				break;

			case NOT:
				// Only the first collected predicate is negated; any further entries are dropped.
				getCurrentExpressionList().add(expressions.iterator().next().negate());
				break;

			// For any other type the popped list is discarded and nothing reaches the parent list.
			default:
				break;
		}
	}

	@Override
	protected void addAttributeFilter(String fieldName, FunctionType type, String value) {

		// Looks up only the part before the first dot, so "attrs.color" resolves the property
		// "attrs".
		PropertyDescriptor propDesc = getAttributePropertyDescriptor(fieldName);
		if (propDesc == null) {
			logger.debug("The provided attribute {}, does not exist.", fieldName);
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_NO_ATTRIBUTE_FMT_TXT", fieldName));
		}

		// A Map property must be addressed as exactly property.key: "attrs.color" splits into two
		// parts and passes, while "attrs" or "attrs.a.b" is rejected.
		if (Map.class == propDesc.getPropertyType() && fieldName.split("\\.").length != 2)
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_A_MAP_FMT_TXT", fieldName));

		// Fetched before the switch, so a top-level leaf with an empty stack still gets a bottom
		// list to land in.
		List<Predicate<T>> predicates = getCurrentExpressionList();
		Predicate<T> predicate = null;
		switch (type) {

			case STARTSWITH:
				predicate = startsWith(fieldName, propDesc, value);
				break;

			case ENDSWITH:
				predicate = endsWith(fieldName, propDesc, value);
				break;

			case ISNULL:
				predicate = isNull(fieldName, propDesc);
				break;

			case CONTAINS:
				predicate = contains(fieldName, propDesc, value);
				break;

			case EQ:
				predicate = equals(fieldName, propDesc, value);
				break;

			case NE:
				predicate = notEquals(fieldName, propDesc, value);
				break;

			case LT:
				predicate = lessThan(fieldName, propDesc, value);
				break;

			case LE:
				predicate = lessThanOrEqual(fieldName, propDesc, value);
				break;

			case GT:
				predicate = greaterThan(fieldName, propDesc, value);
				break;

			case GE:
				predicate = greaterThanOrEqual(fieldName, propDesc, value);
				break;

			case BLANK:
				predicate = blank(fieldName, propDesc);
				break;

			// Unhandled types leave predicate null, so nothing is added for them.
			default:
				logger.debug("Ignoring attribute filter with fieldName={}, type={}, value={}", fieldName, type, value);
		}

		// does this need to be "and"ed to other predicate expressions.
		if (predicate != null) {
			predicates.add(predicate);
		}
	}

	private PropertyDescriptor getAttributePropertyDescriptor(String fieldName) {
		// Introspector reports getClass() as a property named "class"; returning null makes it
		// fail as an unknown attribute.
		if (fieldName.equals("class"))
			return null;

		String propertyName;
		if (fieldName.contains(".")) {
			propertyName = fieldName.split("\\.")[0];
		} else {
			propertyName = fieldName;
		}

		// Takes the first descriptor whose name matches exactly, case-sensitive.
		Optional<PropertyDescriptor> propDescOption = Arrays.asList(beanInfo.getPropertyDescriptors()).stream()
				.filter(propDesc -> propDesc.getName().equals(propertyName)).findFirst();

		return propDescOption.isPresent() ? propDescOption.get() : null;
	}

	private Predicate<T> startsWith(String fieldName, PropertyDescriptor propDesc, String value) {
		// Types are compared by identity, so a property declared as a String subclass or as
		// HashMap falls through to the error branch.
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.startsWith(propDesc, value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (Map.class == propDesc.getPropertyType()) {
			// The map key is the second dot segment, whose presence addAttributeFilter has already
			// checked.
			return MapPredicateFactory.startsWith(propDesc, fieldName.split("\\.")[1], value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else {
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_A_STRING_FMT_TXT", fieldName, "startsWith"));
		}
	}

	private Predicate<T> endsWith(String fieldName, PropertyDescriptor propDesc, String value) {
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.endsWith(propDesc, value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (Map.class == propDesc.getPropertyType()) {
			return MapPredicateFactory.endsWith(propDesc, fieldName.split("\\.")[1], value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else {
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_A_STRING_FMT_TXT", fieldName, "endsWith"));
		}
	}

	/**
	 * Blank applies only to String and Map properties; all others are a bad request.
	 */
	private Predicate<T> blank(String fieldName, PropertyDescriptor propDesc) {
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.blank(propDesc);
		} else if (Map.class == propDesc.getPropertyType()) {
			return MapPredicateFactory.blank(propDesc, fieldName.split("\\.")[1]);
		} else {
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_A_STRING_FMT_TXT", fieldName, "blank"));
		}
	}

	private Predicate<T> isNull(String fieldName, PropertyDescriptor propDesc) {
		// Any non-Map property, whatever its type, goes to the comparable null check.
		if (Map.class == propDesc.getPropertyType())
			return MapPredicateFactory.isNull(propDesc, fieldName.split("\\.")[1]);

		return ComparablePredicateFactory.isNull(propDesc);
	}

	private Predicate<T> contains(String fieldName, PropertyDescriptor propDesc, String value) {
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.contains(propDesc, value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (Map.class == propDesc.getPropertyType()) {
			return MapPredicateFactory.contains(propDesc, fieldName.split("\\.")[1], value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else {
			throw new BadRequestException(
					l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_A_STRING_FMT_TXT", fieldName, "contains"));
		}
	}

	private Predicate<T> equals(String fieldName, PropertyDescriptor propDesc, String value) {
		// Checked in order String, Map, then primitive or Comparable, where the query text is
		// parsed into the property's type; any other type is a server error rather than a bad
		// request.
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.equals(propDesc, value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (Map.class == propDesc.getPropertyType()) {
			return MapPredicateFactory.equals(propDesc, fieldName.split("\\.")[1], value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (propDesc.getPropertyType().isPrimitive()
				|| Comparable.class.isAssignableFrom(propDesc.getPropertyType())) {
			return ComparablePredicateFactory.equals(ComparableUtils.asComparable(propDesc),
					ComparableUtils.parseComparable(propDesc, value));
		} else {
			throw new ServerErrorException(l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_COMPARABLE_TXT"));
		}
	}

	private Predicate<T> notEquals(String fieldName, PropertyDescriptor propDesc, String value) {
		// Defined as the negation of equals, so every case equals accepts or rejects carries over
		// inverted.
		return equals(fieldName, propDesc, value).negate();
	}

	/**
	 * Same type dispatch as equals; the given value is the right-hand bound, so the predicate
	 * holds when the property sorts before it.
	 */
	private Predicate<T> lessThan(String fieldName, PropertyDescriptor propDesc, String value) {
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.lessThan(propDesc, value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (Map.class == propDesc.getPropertyType()) {
			return MapPredicateFactory.lessThan(propDesc, fieldName.split("\\.")[1], value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (propDesc.getPropertyType().isPrimitive()
				|| Comparable.class.isAssignableFrom(propDesc.getPropertyType())) {
			return ComparablePredicateFactory.lessThan(ComparableUtils.asComparable(propDesc),
					ComparableUtils.parseComparable(propDesc, value));
		} else {
			throw new ServerErrorException(l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_COMPARABLE_TXT"));
		}
	}

	private Predicate<T> lessThanOrEqual(String fieldName, PropertyDescriptor propDesc, String value) {
		if (String.class == propDesc.getPropertyType()) {
			return StringPredicateFactory.lessThanOrEqual(propDesc, value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (Map.class == propDesc.getPropertyType()) {
			return MapPredicateFactory.lessThanOrEqual(propDesc, fieldName.split("\\.")[1], value,
					SASStringComparatorFactory.createSASStringComparator(currentStrength, locale));
		} else if (propDesc.getPropertyType().isPrimitive()
				|| Comparable.class.isAssignableFrom(propDesc.getPropertyType())) {
			return ComparablePredicateFactory.lessThanOrEqual(ComparableUtils.asComparable(propDesc),
					ComparableUtils.parseComparable(propDesc, value));
		} else {
			throw new ServerErrorException(l10nBundle.formatMessage("COMMONS_REST_QUERY_NOT_COMPARABLE_TXT"));
		}
	}

	private Predicate<T> greaterThan(String fieldName, PropertyDescriptor propDesc, String value) {
		// Built as not less-or-equal: with property 5 and value 3, LE is false, so GT is true.
		return lessThanOrEqual(fieldName, propDesc, value).negate();
	}

	private Predicate<T> greaterThanOrEqual(String fieldName, PropertyDescriptor propDesc, String value) {
		// Built as not less-than: with property 3 and value 3, LT is false, so GE is true.
		return lessThan(fieldName, propDesc, value).negate();
	}

	private List<Predicate<T>> getCurrentExpressionList() {
		List<Predicate<T>> expressions;
		// With an empty stack, meaning a top-level leaf or the result of closing the outermost
		// function, a new list becomes the bottom entry that getFilter reads.
		if (expressionStack.isEmpty()) {
			expressions = new ArrayList<>();
			expressionStack.add(expressions);
		} else {
			// lastElement is the most recently pushed list, the same element pop would return.
			expressions = expressionStack.lastElement();
		}

		return expressions;
	}
}
