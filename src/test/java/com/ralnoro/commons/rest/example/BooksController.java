/*
 * Serves GET /books by running a StreamQueryExecutor over five fixed books, using the request's
 * query parameters, paging and locale.
 */
package com.ralnoro.commons.rest.example;

import com.ralnoro.commons.rest.collections.PagingParameters;
import com.ralnoro.commons.rest.collections.query.QueryOptions;
import com.ralnoro.commons.rest.collections.query.QueryResult;
import com.ralnoro.commons.rest.collections.query.stream.StreamQueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Filters, sorts and pages a few books: <code>GET /books?filter=...&amp;sortBy=...&amp;start=0&amp;limit=10</code>.
 * The field name <code>name</code> stands for <code>title</code>.
 */
@RestController
public class BooksController {

	/**
	 * The Road carries two labels and the book with a null title has a poetry genre, so this data
	 * differs from the unit-test list.
	 */
	static final List<Book> BOOKS = List.of(
			new Book("The Hobbit", 310, Map.of("genre", "fantasy")),
			new Book("Dune", 412, Map.of("genre", "science fiction")),
			new Book("The Road", 287, Map.of("genre", "fiction", "award", "Pulitzer")),
			new Book("emma", 474, Map.of()),
			new Book(null, 96, Map.of("genre", "poetry")));

	@GetMapping("/books")
	public QueryResult<Book> getBooks(@RequestParam Map<String, String> params,
			@RequestParam(defaultValue = "0") int start, @RequestParam(defaultValue = "10") int limit, Locale locale) {
		// Paging is always given here, so the builder needs no default paging; the request locale
		// is passed on with the options.
		QueryOptions options = new QueryOptions(params, new PagingParameters(start, limit), locale,
				Map.of("name", "title"));
		// A stream is usable only once, so each request gets a new stream over the shared list.
		return StreamQueryExecutor.builder(BOOKS.stream(), Book.class).create().searchCollection(options);
	}
}
