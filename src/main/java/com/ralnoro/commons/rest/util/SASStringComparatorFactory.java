package com.ralnoro.commons.rest.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class SASStringComparatorFactory {

	private SASStringComparatorFactory() {
	}

	/**
	 * @param strength a {@link Collator} strength, such as {@link Collator#TERTIARY}
	 * @param locale   the locale whose collation rules apply; the default locale when null
	 * @return a locale-sensitive string comparator
	 */
	public static Comparator<String> createSASStringComparator(int strength, Locale locale) {
		// getInstance returns a new Collator each time, so setStrength here affects no other
		// caller.
		Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
		// At TERTIARY strength "a" and "A" differ; at PRIMARY strength they compare equal.
		collator.setStrength(strength);
		return collator::compare;
	}
}
