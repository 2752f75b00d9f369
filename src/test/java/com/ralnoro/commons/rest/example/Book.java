/*
 * Immutable test bean with a string, an int and a map property, giving the query tests each kind
 * of field; its title may be null.
 */
package com.ralnoro.commons.rest.example;

import java.util.Map;

public class Book {

	private final String title;
	private final int pages;
	private final Map<String, String> labels;

	public Book(String title, int pages, Map<String, String> labels) {
		this.title = title;
		this.pages = pages;
		this.labels = labels;
	}

	public String getTitle() {
		return title;
	}

	public int getPages() {
		return pages;
	}

	public Map<String, String> getLabels() {
		return labels;
	}
}
