/*
 * Starts the whole example application and drives it through MockMvc. It checks the /apiMeta
 * endpoints, the OpenAPI document with its rewritten schema references, and the books endpoint and
 * its error body. Expected values come from the application's configuration and OpenAPI resources,
 * so changes there must be matched here. One test builds OpenApiSpec directly through its
 * non-public constructor.
 */
package com.ralnoro.commons.rest.example;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralnoro.commons.rest.controllers.apimeta.OpenApiSpec;
import com.ralnoro.commons.rest.representations.ApiMeta;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

	/**
	 * The schema reference that the served OpenAPI document must carry after rewriting, in both
	 * YAML and JSON.
	 */
	private static final String REF = "https://developer.vendor.example/schemas/bookCollection.json";

	@Autowired
	private MockMvc mvc;

	@Test
	void servesTheServiceMetadata() throws Exception {
		// The default JSON form is the flat property set, so a dotted name such as build.number
		// needs bracket notation in the path.
		mvc.perform(get("/apiMeta"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.label").value("Bookshelf"))
				.andExpect(jsonPath("$.description").value("An example service that filters, sorts and pages books."))
				.andExpect(jsonPath("$.name").value("bookshelf"))
				.andExpect(jsonPath("$.version").value("1.2.0"))
				.andExpect(jsonPath("$.resources").value("/books,/apiMeta"))
				.andExpect(jsonPath("$['build.number']").value("42"));

		// With an XML Accept header the same properties come back as XML elements.
		mvc.perform(get("/apiMeta").accept(MediaType.APPLICATION_XML))
				.andExpect(content().string(containsString("<label>Bookshelf</label>")));
	}

	@Test
	void servesTheSubResources() throws Exception {
		// The build sub-resource drops the build. prefix from its property names.
		mvc.perform(get("/apiMeta/build"))
				.andExpect(jsonPath("$.number").value("42"))
				.andExpect(jsonPath("$.sourceVersion").value("1.0.0"));
		// versions returns raw values, so the deprecated suffix is still present.
		mvc.perform(get("/apiMeta/versions"))
				.andExpect(jsonPath("$.version").value("1.2.0"))
				.andExpect(jsonPath("$.book").value("2"))
				.andExpect(jsonPath("$.shelf").value("1.deprecated"));
		// mediaTypes parses the values: shelf becomes version 1 with deprecated true. It sits at
		// index 1 because names are sorted and book comes first.
		mvc.perform(get("/apiMeta/mediaTypes"))
				.andExpect(jsonPath("$[1].name").value("shelf"))
				.andExpect(jsonPath("$[1].version").value(1))
				.andExpect(jsonPath("$[1].deprecated").value(true));
		// A text/plain request gets the bare value, while the default form wraps it in an object.
		mvc.perform(get("/apiMeta/version").accept(MediaType.TEXT_PLAIN)).andExpect(content().string("1.2.0"));
		mvc.perform(get("/apiMeta/version")).andExpect(jsonPath("$.version").value("1.2.0"));
		mvc.perform(get("/apiMeta/properties")).andExpect(jsonPath("$['mediaType.book']").value("2"));
		mvc.perform(get("/apiMeta/properties/label").accept(MediaType.TEXT_PLAIN)).andExpect(content().string("Bookshelf"));
		// Each resource path becomes a link whose rel and href are both that path.
		mvc.perform(get("/apiMeta/resources"))
				.andExpect(jsonPath("$[0].rel").value("/books"))
				.andExpect(jsonPath("$[0].href").value("/books"));
		// A doc path within the service has only an href, while an outside document also carries
		// its full uri.
		mvc.perform(get("/apiMeta/doc"))
				.andExpect(jsonPath("$[0].rel").value("books"))
				.andExpect(jsonPath("$[0].href").value("/docs/books.html"))
				.andExpect(jsonPath("$[1].href").value("/bookshelf/guide.html"))
				.andExpect(jsonPath("$[1].uri").value("https://docs.example.com/bookshelf/guide.html"));
	}

	@Test
	void unknownPropertiesAreNotFound() throws Exception {
		// A missing property gives 404 in both the JSON and the text form.
		mvc.perform(get("/apiMeta/properties/nope")).andExpect(status().isNotFound());
		mvc.perform(get("/apiMeta/properties/nope").accept(MediaType.TEXT_PLAIN)).andExpect(status().isNotFound());
	}

	@Test
	void servesTheOpenApiDocumentWithReferencesRewritten() throws Exception {
		// The YAML form writes the rewritten reference in quotes.
		mvc.perform(get("/apiMeta/api").accept(OpenApiSpec.APPLICATION_OPENAPI_YAML_VALUE))
				.andExpect(content().string(containsString("$ref: \"" + REF + "\"")));
		mvc.perform(get("/apiMeta/api").accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.paths['/books'].get.responses['200'].schema['$ref']").value(REF));

		// Setting a schema base URL replaces the host part of the reference and keeps its path.
		MockEnvironment environment = new MockEnvironment()
				.withProperty("sas.url.external.reference.schema", "https://schemas.example.com/v1");
		assertTrue(OpenApiSpec.openApiSpec(environment).prettyPrint(OpenApiSpec.Format.JSON)
				.contains("\"https://schemas.example.com/v1/schemas/bookCollection.json\""));
	}

	@Test
	void configuresFromASpecificationWithoutBasePathOrDescription() throws Exception {
		// The constructor is not public, so reflection builds a spec from an in-memory tree
		// without reading the classpath.
		Constructor<OpenApiSpec> create = OpenApiSpec.class.getDeclaredConstructor(ObjectNode.class, Environment.class);
		create.setAccessible(true);
		ObjectNode spec = (ObjectNode) new ObjectMapper()
				.readTree("{\"info\": {\"title\": \"Shelf\", \"version\": \"3.0.0\"}, \"paths\": {\"/shelves\": {}}}");
		ApiMeta apiMeta = new ApiMeta();
		// A null environment is passed. With no basePath the path keys alone give resources, and
		// info supplies label and version.
		create.newInstance(spec, null).configure(apiMeta);
		assertEquals("Shelf", apiMeta.get("label"));
		assertEquals("3.0.0", apiMeta.get("version"));
		assertEquals("/shelves", apiMeta.get("resources"));
	}

	@Test
	void servesBooksAndTheErrorBody() throws Exception {
		// Over 300 pages are The Hobbit, Dune and emma; descending name order gives The Hobbit,
		// emma, Dune, so limit 2 keeps the first two while count stays 3.
		mvc.perform(get("/books").param("filter", "gt(pages,300)").param("sortBy", "name:descending").param("limit", "2"))
				.andExpect(jsonPath("$.count").value(3))
				.andExpect(jsonPath("$.items[0].title").value("The Hobbit"))
				.andExpect(jsonPath("$.items[1].title").value("emma"));
		// An unterminated filter gives 400, and the handler writes the error body in its versioned
		// error media type.
		mvc.perform(get("/books").param("filter", "gt(pages,"))
				.andExpect(status().isBadRequest())
				.andExpect(content().contentType("application/vnd.sas.error+json;version=2;charset=UTF-8"));
	}
}
