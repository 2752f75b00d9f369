/*
 * Tests StreamQueryExecutor over five fixed books. Each case builds QueryOptions from a filter and
 * a sortBy string, runs the query on a fresh stream and compares the titles returned. The cases
 * cover comparison and string functions, map-entry fields, nesting, the name-to-title alias,
 * sorting by sortBy or by default keys, paging with a total count, and inputs that must be
 * rejected.
 */
package com.ralnoro.commons.rest.collections.query.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.collections.PagingParameters;
import com.ralnoro.commons.rest.collections.query.QueryOptions;
import com.ralnoro.commons.rest.collections.query.QueryResult;
import com.ralnoro.commons.rest.example.Book;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StreamQueryExecutorTest {

	/**
	 * The fifth book has a null title and a one-space genre, and emma has no labels, so null,
	 * blank and missing values are all exercised; emma's lower case shows how case affects
	 * ordering.
	 */
	private static final List<Book> BOOKS = List.of(
			new Book("The Hobbit", 310, Map.of("genre", "fantasy")),
			new Book("Dune", 412, Map.of("genre", "science fiction")),
			new Book("The Road", 287, Map.of("genre", "fiction")),
			new Book("emma", 474, Map.of()),
			new Book(null, 96, Map.of("genre", " ")));

	private static QueryResult<Book> search(String filter, String sortBy, PagingParameters paging,
			SortKey... defaultSortKeys) {
		Map<String, String> params = new HashMap<>();
		params.put("filter", filter);
		params.put("sortBy", sortBy);
		// Maps the field name name to title, so filters and sorts may use either name.
		QueryOptions options = new QueryOptions(params, paging, Locale.ENGLISH, Map.of("name", "title"));
		// A stream can be consumed only once, so each call builds a new one. Default paging of
		// start 0 and limit 10 covers all five books when no paging is passed.
		return StreamQueryExecutor.builder(BOOKS.stream(), Book.class).defaultSortBy(defaultSortKeys)
				.defaultPagingParameters(new PagingParameters(0, 10)).create().searchCollection(options);
	}

	private static List<String> titles(QueryResult<Book> result) {
		return result.getItems().stream().map(Book::getTitle).collect(Collectors.toList());
	}

	private static List<String> filter(String filter) {
		return titles(search(filter, null, null));
	}

	@Test
	void filtersSortsAndPagesABeanCollection() {
		QueryResult<Book> result = search("and(startsWith(title,'The'),gt(pages,200))", "pages:descending",
				new PagingParameters(0, 1));

		assertEquals(List.of("The Hobbit"), titles(result));
		// The count is the number of matches before paging: The Hobbit (310) and The Road (287)
		// match, but a page with limit 1 holds only the one with more pages.
		assertEquals(2, result.getCount());
	}

	@Test
	void comparesNumbersAndStringsWithNullBelowEveryValue() {
		assertEquals(List.of("The Hobbit"), filter("eq(pages,310)"));
		assertEquals(4, filter("ne(pages,310)").size());
		// Below 310 are 287 (The Road) and 96 (null title); results keep the input order.
		assertEquals(Arrays.asList("The Road", null), filter("lt(pages,310)"));
		assertEquals(Arrays.asList("The Hobbit", "The Road", null), filter("le(pages,310)"));
		assertEquals(List.of("Dune", "emma"), filter("gt(pages,310)"));
		assertEquals(List.of("The Hobbit", "Dune", "emma"), filter("ge(pages,310)"));

		// A null title sorts below every string, so it is less than emma; Dune also collates
		// before emma.
		assertEquals(Arrays.asList("Dune", null), filter("lt(title,emma)"));
		// Both titles beginning with The collate after emma because t follows e, whatever the
		// case.
		assertEquals(List.of("The Hobbit", "The Road"), filter("gt(title,emma)"));
		assertEquals(Arrays.asList("The Hobbit", "The Road", "emma", null), filter("ne(title,Dune)"));
		assertEquals(List.of("Dune"), filter("contains(title,'un')"));
		assertEquals(List.of("The Road"), filter("endsWith(title,'Road')"));
		// Tertiary strength: case counts.
		assertEquals(List.of(), filter("eq(title,'the hobbit')"));
		assertEquals(Arrays.asList((String) null), filter("isNull(title)"));
		// The null title counts as blank.
		assertEquals(Arrays.asList((String) null), filter("blank(title)"));
	}

	@Test
	void filtersOnMapEntries() {
		assertEquals(List.of("The Hobbit"), filter("eq(labels.genre,fantasy)"));
		// contains matches both science fiction and fiction; results come in input order, with
		// Dune before The Road.
		assertEquals(List.of("Dune", "The Road"), filter("contains(labels.genre,fiction)"));
		assertEquals(List.of("Dune"), filter("startsWith(labels.genre,'sci')"));
		// Only emma lacks the genre key, so a missing map entry is treated as null.
		assertEquals(List.of("emma"), filter("isNull(labels.genre)"));
		// blank matches both the missing entry and the one-space genre.
		assertEquals(Arrays.asList("emma", null), filter("blank(labels.genre)"));
	}

	@Test
	void nestsFunctionsAndMapsFieldNames() {
		// Whitespace around the function and its arguments is accepted, and so are both quote
		// styles.
		assertEquals(List.of("Dune", "emma"), filter(" in( name , \"Dune\", 'emma' ) "));
		// The Hobbit starts with The and has 310 pages, not below 300, while The Road fails with
		// 287; emma matches through the second branch.
		assertEquals(List.of("The Hobbit", "emma"),
				filter("or(and(startsWith(name,The),not(lt(pages,300))),eq(title,\"emma\"))"));
		// A quoted value may hold commas and parentheses without breaking the parse; no title
		// equals it.
		assertEquals(List.of(), filter("eq(title,'Dune, the (first) book')"));
	}

	@Test
	void sortsBySortByElseByDefaultKeys() {
		// Ascending title puts null first, then collates the rest ignoring case at the first
		// level: Dune, emma, The Hobbit, The Road.
		assertEquals(Arrays.asList(null, "Dune", "emma", "The Hobbit", "The Road"),
				titles(search(null, "title", null)));
		// sortBy takes precedence over the default key, so descending name reverses the title
		// order.
		assertEquals(Arrays.asList("The Road", "The Hobbit", "emma", "Dune", null),
				titles(search(null, "name:descending", null, new SortKey("pages", true))));
		// With no sortBy the default key applies, giving pages in ascending order: 96, 287, 310,
		// 412, 474.
		assertEquals(Arrays.asList(null, "The Road", "The Hobbit", "Dune", "emma"),
				titles(search(null, null, null, new SortKey("pages", true))));
		// With neither sortBy nor a default key, books come back in stream order.
		assertEquals(Arrays.asList("The Hobbit", "Dune", "The Road", "emma", null), titles(search(null, null, null)));
	}

	@Test
	void pagesAndCountsAllMatches() {
		// PagingParameters(1, 2) starts at index 1, so with pages sorted the page holds 287 and
		// 310 and skips the 96-page book.
		QueryResult<Book> result = search(null, "pages", new PagingParameters(1, 2));

		assertEquals(List.of("The Road", "The Hobbit"), titles(result));
		// The count is 5 because no filter applies, whatever the page size.
		assertEquals(5, result.getCount());
		assertEquals(5, search(null, null, null).getItems().size());
	}

	@Test
	void refusesWhatItCannotRun() {
		// Each entry is malformed, or names an unknown field or function, has the wrong argument
		// count, nests a comparison, gives a non-numeric int value, applies a string function to
		// an int, or names a whole map or the class property.
		for (String filter : List.of("and(eq(title,x)", "eq(title,'x)", "eq(title,x) y", "eq(,x)", "eq(author,x)",
				"like(title,x)", "eq(title)", "in(title)", "and(title)", "eq(eq(title,x),y)", "eq(pages,abc)",
				"startsWith(pages,'1')", "eq(labels,x)", "eq(class,x)")) {
			// The input string is the assertion message, so a failing case names itself.
			assertThrows(BadRequestException.class, () -> filter(filter), filter);
		}
		// Sorting rejects a bad direction, an unknown field and a map field.
		for (String sortBy : List.of("title:up", "author", "labels")) {
			assertThrows(BadRequestException.class, () -> search(null, sortBy, null), sortBy);
		}

		// With no paging in the options and no default paging on the builder, the search must fail
		// with IllegalArgumentException instead of a 400.
		QueryOptions options = new QueryOptions(Map.of(), null, Locale.ENGLISH, null);
		assertThrows(IllegalArgumentException.class,
				() -> StreamQueryExecutor.builder(BOOKS.stream(), Book.class).create().searchCollection(options));
	}
}
