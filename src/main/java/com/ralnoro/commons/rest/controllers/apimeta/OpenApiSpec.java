package com.ralnoro.commons.rest.controllers.apimeta;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.representations.ApiMeta;
import com.ralnoro.commons.rest.support.LogMessages;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.springframework.core.env.Environment;

/**
 * This class is responsible for finding and reading the Open API specification
 * that is defined for this service. The specification is an Open API document
 * that is located in the classpath and has the name <i>swagger.json</i> or
 * <i>swagger.yaml</i>.
 */
@SuppressWarnings("squid:S1192")
public class OpenApiSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenApiSpec.class);

    private ObjectNode spec;

    public static final String APPLICATION_OPENAPI_JSON_VALUE = "application/openapi+json";
    public static final String APPLICATION_OPENAPI_YAML_VALUE = "application/openapi+yaml";

    private static final String JSON_REF_KEY = "$ref";
    public static final String DEFAULT_JSON_REFERENCE_HOST = "https://developer.vendor.example/";
    /**
     * Checked in order and the first match wins; "/" is last because it would otherwise also match
     * relative forms of the longer prefixes.
     */
    private static final String[] PREFIXES_TO_REPLACE = {"http://localhost/", "http://swagger.internal.example/", "/"};
    private static final String SAS_URL_EXTERNAL_REFERENCE_SCHEMA = "sas.url.external.reference.schema";

    /**
     * References are rewritten once, while the specification is being built, so both prettyPrint
     * and configure see the rewritten form.
     */
    private OpenApiSpec(ObjectNode spec, Environment environment) {
        this.spec = spec;
        rewriteReferences(spec, environment);
    }

    public String toString() {
        return (spec == null) ? "<>" : spec.toString();
    }

    private static final ObjectMapper YAML_OBJECT_MAPPER = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();

    /**
     * Checks to see if there is an OpenApi specification defined for this
     * service. If an OpenApi specification is found then an OpenApiSpec is
     * returned. If there is no OpenApi specification defined then this method
     * returns <code>null</code> in which case a 404 is produced.
     *
     * @param environment to support "rewriteReferences"
     * @return the OpenApi as an object or null
     */
    public static OpenApiSpec openApiSpec(Environment environment) {
        // Never set to true; the "not found" error is logged only when every format is absent or
        // fails, because a successful read returns early.
        boolean found = false;

        // YAML is tried before JSON, so when both files exist swagger.yaml wins.
        for (Format format: Format.values()) {
            String ext = format.name().toLowerCase();
            String name = "swagger." + ext;

            InputStream is = null;

            try {
                is = OpenApiSpec.class.getResourceAsStream('/' + name);

                if (is != null) {
                    // The cast fails with ClassCastException when the document root is not an
                    // object, e.g. a top-level array; this is logged as a syntax error and the
                    // next format is tried.
                    ObjectNode specNode = (ObjectNode)format.objectMapper().readTree(is);
                    return new OpenApiSpec(specNode, environment);
                }

            } catch (ClassCastException e) {
                LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_SYNTAX_ERROR, name);
                LOGGER.warn(LogMessages.EXCEPTION_DETAILS, e);
            } catch (JsonProcessingException e) {
                LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_SYNTAX_ERROR, name);
                LOGGER.warn(LogMessages.EXCEPTION_DETAILS, e);
            } catch (IOException e) {
                LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_UNREADABLE, name);
                LOGGER.warn(LogMessages.EXCEPTION_DETAILS, e);
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_UNREADABLE, name);
                    LOGGER.warn(LogMessages.EXCEPTION_DETAILS, e);
                }
            }
        }

        if (!found) {
            LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_NOT_FOUND);
        }

        return null;
    }

    /**
     * Specifies the supported output formats.
     */
    public enum Format {
        YAML(YAML_OBJECT_MAPPER),
        JSON(JSON_OBJECT_MAPPER);

        private ObjectMapper objectMapper;

        Format(ObjectMapper mapper) {
            this.objectMapper = mapper;
        }

        public ObjectMapper objectMapper() {
            return objectMapper;
        }
    }

    /**
     * Returns the OpenApi spec in its entirety.
     *
     * @param format the format to use (if null then JSON is used).
     * @return the OpenApi Spec as a (potentially) multiline string
     */
    public String prettyPrint(Format format) {
        assert spec != null;
        // A null format gives JSON here, while the controller defaults to YAML when no Accept
        // header is present.
        format = format == null ? Format.JSON : format;

        ObjectMapper mapper = format.objectMapper();

        try {
            return mapper.writer().
                    with(new DefaultPrettyPrinter()).
                    writeValueAsString(spec);

        } catch (JsonProcessingException e) {
            LOGGER.warn(LogMessages.EXCEPTION_DETAILS, e);
        }

        return null;
    }

    /**
     * Configure this OpenApiSpec within an ApiMeta instance. Using an Open API
     * specification as the source, this method sets the resources (i.e. paths),
     * description, label, and version properties.
     *
     * @param apiMeta the ApiMeta instance to configure
     */
    public void configure(ApiMeta apiMeta) {
        assert apiMeta != null;
        assert spec != null;

        try {
            // A missing basePath, as in newer-format documents, gives a null name and no name is set.
            String name = spec.path("basePath").textValue();

            // A leading slash is removed, e.g. "/orders" becomes the name "orders".
            if (name != null && name.startsWith("/")) {
                name = name.substring(1);
            }

            if (name != null) {
                apiMeta.set("name", name);
            }

            if (spec.get("info") != null) {
                if ((apiMeta.getDescription() == null) || apiMeta.getDescription().isEmpty()) {
                    configureInfo(apiMeta, "description", "description");
                }

                // The title is used as label only when no label is set yet.
                if ((apiMeta.get("label") == null) || apiMeta.get("label").isEmpty()) {
                    configureInfo(apiMeta, "label", "title");
                }

                configureInfo(apiMeta, "version", "version");
            }

            ObjectNode paths = (ObjectNode)spec.get("paths");
            StringBuilder resources = new StringBuilder();

            // The result is a comma-joined list in document order, e.g. "/a,/b". A missing "paths"
            // key throws NullPointerException and no resources are set.
            Iterator<Map.Entry<String, JsonNode>> iter = paths.fields();
            String delim = "";

            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> next = iter.next();
                String path = next.getKey();

                resources.append(delim).append(path);
                delim = ",";
            }

            apiMeta.set("resources", resources.toString());

        } catch (NullPointerException e) {
            LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_SYNTAX_ERROR);
        } catch (ClassCastException e) {
            LOGGER.error(LogMessages.OPENAPI_SPECIFICATION_SYNTAX_ERROR);
        }
    }

    /**
     * Attempt to configure an ApiMeta instance with the value of the specified
     * property in the OpenApi spec's info object. If the specified property is
     * not found in the OpenApi spec's info object nothing is done.
     *
     * @param apiMeta         the ApiMeta instance to configure
     * @param apiMetaProperty the name of the ApiMeta property to configure
     * @param oasInfoProperty the name of the Open API spec's info property from
     *                        which the value is obtained.
     */
    private void configureInfo(ApiMeta apiMeta, String apiMetaProperty, String oasInfoProperty) {
        // A missing info property gives a null value, so nothing is set.
        String value = spec.get("info").path(oasInfoProperty).textValue();

        if (value != null) {
            apiMeta.set(apiMetaProperty, value);
        }
    }

    /**
     * Rewrite "references" (i.e. "$ref") within the Open API specification to
     * be external references by prepending the value of the specified
     * {@value #SAS_URL_EXTERNAL_REFERENCE_SCHEMA} property to the reference. If
     * this property is not defined then it defaults to {@link
     * #DEFAULT_JSON_REFERENCE_HOST}.
     *
     * @param node        the JsonNode to update
     * @param environment the environment to vet for the
     *                    {@value #SAS_URL_EXTERNAL_REFERENCE_SCHEMA} property.
     */
    private void rewriteReferences(ObjectNode node, Environment environment) {
        // A null environment or unset property falls back to the default host; a configured value
        // must parse as a URL and always gets a trailing slash.
        String schemaPrefix = environment == null ? null : environment.getProperty(SAS_URL_EXTERNAL_REFERENCE_SCHEMA);

        if (schemaPrefix == null) {
            schemaPrefix = DEFAULT_JSON_REFERENCE_HOST;
        } else {
            try {
                new URL(schemaPrefix);

                if (!schemaPrefix.endsWith("/")) {
                    schemaPrefix += '/';
                }
            } catch (MalformedURLException e) {
                LOGGER.error(LogMessages.MALFORMED_SAS_URL_EXTERNAL_REFERENCE, schemaPrefix, SAS_URL_EXTERNAL_REFERENCE_SCHEMA, DEFAULT_JSON_REFERENCE_HOST);
                schemaPrefix = DEFAULT_JSON_REFERENCE_HOST;
            }
        }

        rewriteReferences(node, schemaPrefix);
    }

    private void rewriteReferences(ObjectNode node, String schemaPrefix) {
        // An object holding "$ref" is not searched further; siblings of "$ref" are left unchanged.
        if (node.has(JSON_REF_KEY)) {
            JsonNode ref = node.get(JSON_REF_KEY);

            if (ref.isTextual()) {
                String val = ref.textValue();

                for (String prefix: PREFIXES_TO_REPLACE) {
                    if (val.startsWith(prefix)) {
                        String href = schemaPrefix + val.substring(prefix.length());
                        node.set(JSON_REF_KEY, new TextNode(href));
                        break;
                    }
                }
            }

        } else {
            node.forEach(n -> rewriteReferencesIn(n, schemaPrefix));
        }
    }

    private void rewriteReferencesIn(JsonNode node, String schemaPrefix) {
        // Scalars are skipped; only objects and arrays can hold references.
        if (node.isObject()) {
            rewriteReferences((ObjectNode)node, schemaPrefix);
        } else if (node.isArray()) {
            ((ArrayNode)node).forEach(n -> rewriteReferencesIn(n, schemaPrefix));
        }
    }
}
