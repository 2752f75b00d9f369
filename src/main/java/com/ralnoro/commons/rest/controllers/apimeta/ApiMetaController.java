package com.ralnoro.commons.rest.controllers.apimeta;

import com.ralnoro.authorization.annotations.DoNotAuthorize;
import com.ralnoro.commons.rest.representations.Api;
import com.ralnoro.commons.rest.representations.ApiMeta;
import com.ralnoro.commons.rest.representations.Build;
import com.ralnoro.commons.rest.representations.Link;
import com.ralnoro.commons.rest.representations.ResourceProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * This REST collection provides metadata about the web resources exposed by the
 * web service.
 */
@RestController
@RequestMapping(value = "/apiMeta", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class ApiMetaController {

    // Cached after the first successful load and never reloaded, so later changes to the config
    // files or environment are not seen. The check-then-set has no locking, so concurrent first
    // requests may each call the factory; the last assignment wins.
    private ApiMeta apiMeta;

    @Autowired
    private Environment env;

    /**
     * Load and populate an ApiMeta object. The object is populated by invoking
     * ApiMetaFactory.
     *
     * @return the populated ApiMeta object; <b><i>should not be null.</b></i>
     * @see ApiMetaFactory
     */
    protected final ApiMeta loadApiMeta() {
        // A load that returns an ApiMeta with empty properties is still cached; only a null result
        // would be retried on the next call.
        if (apiMeta == null) {
            ApiMetaFactory factory = ApiMetaFactory.getInstance();
            apiMeta = factory.load(env);
        }

        return apiMeta;
    }

    /**
     * Return a resource containing metadata about the web service.
     *
     * @return a response containing an ApiMeta object.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<ApiMeta> getApiMeta() {
        final ApiMeta apiMeta = loadApiMeta();

        // Empty properties mean neither config file nor the environment contributed anything,
        // which is treated as a server fault rather than an empty answer.
        if (apiMeta == null || apiMeta.properties() == null || apiMeta.properties().isEmpty()) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>(apiMeta, HttpStatus.OK);
    }

    /**
     * Check to see if there is an OpenApi specification defined for this
     * service. If an OpenApi specification is found then this specification is
     * returned; otherwise a 404 is returned.
     *
     * @return a 200, 404 or 500
     */
    @RequestMapping(value = "/api", method = RequestMethod.GET, produces = OpenApiSpec.APPLICATION_OPENAPI_YAML_VALUE)
    @DoNotAuthorize
    public ResponseEntity<String> getOpenApiSpecificationYaml() {
        return getOpenApiSpecification(OpenApiSpec.Format.YAML);
    }

    /**
     * Check to see if there is an OpenApi specification defined for this
     * service. If an OpenApi specification is found then this specification is
     * returned; otherwise a 404 is returned.
     *
     * @return a 200, 404 or 500
     */
    @RequestMapping(value = "/api", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE, OpenApiSpec.APPLICATION_OPENAPI_JSON_VALUE})
    @DoNotAuthorize
    public ResponseEntity<String> getOpenApiSpecificationJson(HttpServletRequest request) {
        // With no Accept header at all this handler can still be chosen, and the YAML form is
        // returned instead of JSON, under the YAML media type.
        String accept = request.getHeader(HttpHeaders.ACCEPT);
        ResponseEntity<String> spec = getOpenApiSpecification(accept == null ? OpenApiSpec.Format.YAML : OpenApiSpec.Format.JSON);
        return accept == null ? ResponseEntity.status(spec.getStatusCode())
                .contentType(MediaType.valueOf(OpenApiSpec.APPLICATION_OPENAPI_YAML_VALUE)).body(spec.getBody()) : spec;
    }

    /**
     * Check to see if there is an OpenApi specification defined for this
     * service. If an OpenApi specification is found then this specification is
     * returned; otherwise a 404 is returned.
     *
     * @return a 200, 404 or 500
     */
    private ResponseEntity<String> getOpenApiSpecification(OpenApiSpec.Format format) {
        // The specification is read and its references rewritten from the classpath on every
        // request; it is not cached like the ApiMeta.
        OpenApiSpec swagger = OpenApiSpec.openApiSpec(env);

        if (swagger == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        String specText = swagger.prettyPrint(format);

        // prettyPrint returns null only when serialization fails, so this is a 500 rather than a
        // 404.
        if (specText == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>(specText, HttpStatus.OK);
    }

    /**
     * Return a resource containing internal build information for the web
     * service.
     *
     * @return a response containing a Build object.
     */
    @RequestMapping(value = "/build", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<Build> getBuild() {
        final ApiMeta apiMeta = loadApiMeta();

        // Missing build information is a 404 here, unlike the 500 for empty properties on the root
        // resource.
        if (apiMeta == null || apiMeta.getBuild() == null || apiMeta.getBuild().isEmpty()) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        return new ResponseEntity<>(apiMeta.getBuild(), HttpStatus.OK);
    }

    /**
     * Return a resource containing various versions for the web service.
     *
     * @return a response containing a ResourceProperties object.
     */
    @RequestMapping(value = "/versions", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<ResourceProperties> getVersions() {
        final ApiMeta apiMeta = loadApiMeta();

        // No null check on apiMeta or on the "version" value; a missing version is passed to
        // ResourceProperties as null.
        String version = apiMeta.get("version");
        ResourceProperties props = new ResourceProperties("version", version);

        for (ApiMeta.ResourceMediaType mt : apiMeta.getMediaTypes()) {
            // Each media type name becomes a key; a name equal to "version" overwrites the service
            // version, and duplicate names keep the last one.
            version = Integer.toString(mt.getVersion());

            if (mt.isDeprecated()) {
                // Deprecated types are marked by suffix, e.g. version 2 deprecated gives
                // "2.deprecated".
                props.put(mt.getName(), version + ".deprecated");
            } else {
                props.put(mt.getName(), version);
            }
        }

        return new ResponseEntity<>(props, HttpStatus.OK);
    }

    /**
     * Return a list of the resource media types produced and/or consumed by the
     * web service.
     *
     * @return a response containing a ResourceMediaTypes object. A ResourceMediaType object represents a
     * resource (a.k.a. entity) and its corresponding media type, and may
     * include version, default representation, and whether or not the entity is
     * deprecated.
     */
    @RequestMapping(value = "/mediaTypes", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<ApiMeta.ResourceMediaTypes> getMediaTypes() {
        final ApiMeta apiMeta = loadApiMeta();
        List<ApiMeta.ResourceMediaType> mediaTypes = apiMeta.getMediaTypes();
        return new ResponseEntity<>(new ApiMeta.ResourceMediaTypes(mediaTypes), HttpStatus.OK);
    }

    /**
     * Return a resource containing information about the version for the web
     * service.
     *
     * @return a response containing the service version, as a
     * <code>text/plain</code> or <code>text/html</code> media type.
     */
    @RequestMapping(value = "/version", method = RequestMethod.GET, produces = {MediaType.TEXT_PLAIN_VALUE, MediaType.TEXT_HTML_VALUE})
    @DoNotAuthorize
    public ResponseEntity<String> getVersionAsText() {
        return getPropertyText("version");
    }

    // Same path as the text handler; Spring picks between them by the Accept header, and this one
    // serves the class-level JSON or XML types.
    @RequestMapping(value = "/version", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<ResourceProperties> getVersionAsXMLorJSON() {
        return getProperty("version");
    }

    /**
     * Get a property as XML or JSON.
     *
     * @param propertyName the name of the property.
     * @return a response containing a single property as an XML or JSON
     * ResourceProperties object.
     */
    private ResponseEntity<ResourceProperties> getProperty(String propertyName) {
        final ApiMeta apiMeta = loadApiMeta();

        String val = apiMeta.get(propertyName);

        if (val != null) {
            ResourceProperties map = new ResourceProperties(propertyName, val);
            return new ResponseEntity<>(map, HttpStatus.OK);
        }

        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    /**
     * Returns a response containing an XML or JSON ResourceProperties object of all the
     * properties defined for this resource.
     *
     * @return the response containing a ResourceProperties object.
     */
    @RequestMapping(value = "/properties", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<ResourceProperties> getProperties() {
        final ApiMeta apiMeta = loadApiMeta();
        return new ResponseEntity<>(new ResourceProperties(apiMeta.properties()), HttpStatus.OK);
    }

    /**
     * Get a property.
     *
     * @param propertyName the name of the property.
     * @return a response containing the property as an XML or JSON
     * ResourceProperties object.
     */
    @RequestMapping(value = "/properties/{propertyName:.+}", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<ResourceProperties> getPropertyAsXmlOrJson(@PathVariable("propertyName") String propertyName) {
        return getProperty(propertyName);
    }

    /**
     * Get a property as <code>text/plain</code> or <code>text/html</code>.
     *
     * @param propertyName the name of the property.
     * @return a response containing a single property in <code>text/plain</code>
     * or <code>text/html</code> media type.
     */
    @RequestMapping(value = "/properties/{propertyName:.+}", method = RequestMethod.GET, produces = {MediaType.TEXT_PLAIN_VALUE, MediaType.TEXT_HTML_VALUE})
    @DoNotAuthorize
    public ResponseEntity<String> getPropertyTextPlain(@PathVariable("propertyName") String propertyName) {
        return getPropertyText(propertyName);
    }

    /**
     * Get a property as a string value.
     *
     * @param propertyName the name of the property.
     * @return a response containing the property as a string.
     */
    private ResponseEntity<String> getPropertyText(String propertyName) {
        final ApiMeta apiMeta = loadApiMeta();

        Object value = apiMeta.get(propertyName);

        if (value != null) {
            return new ResponseEntity<>(value.toString(), HttpStatus.OK);
        }

        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    /**
     * Get a list of all the resources (URIs) that are defined in the service.
     *
     * @return a response containing an Api object; each link in the object
     * contains a single resource.
     */
    @RequestMapping(value = "/resources", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<Api> getResources() {
        final ApiMeta apiMeta = loadApiMeta();
        final Api links = new Api();

        for (String resource : apiMeta.getResources()) {
            // assume relative path within servlet context
            String uri = (resource != null && !resource.startsWith("/")) ? '/' + resource : resource;
            links.add(new Link("GET", resource, uri));
        }

        return new ResponseEntity<>(links, HttpStatus.OK);
    }

    /**
     * Get a list of the "doc" entities for the service. Each doc entity
     * represents a user-oriented document for the service. The XML or JSON
     * response contains an Api object; each link in the object is represented
     * in a URI containing the path to the document for the subject matter.
     *
     * @return a response containing an Api object; each link in this object is
     * contained within a <i>resource</i> element that is in the
     * <i>resources</i> collection.
     */
    @RequestMapping(value = "/doc", method = RequestMethod.GET)
    @DoNotAuthorize
    public ResponseEntity<Api> getDocCollection() {
        final ApiMeta apiMeta = loadApiMeta();
        final Api links = new Api();
        final Map<String, String> doc = apiMeta.resourceDocs();

        for (Map.Entry<String, String> e : doc.entrySet()) {
            String resource = e.getKey();
            String docLoc = e.getValue();
            Link l = null;

            try {
                URL url = new URL(docLoc);

                // A successfully parsed java.net.URL always has a protocol, so in practice the
                // absolute branch below is taken.
                if (url.getProtocol() == null) {
                    l = new Link(HttpMethod.GET.toString(), resource, url.getPath());
                } else {
                    l = new Link(HttpMethod.GET.toString(), resource, url.getPath(), docLoc);
                }

            } catch (MalformedURLException m) {
                // assume relative path within servlet context
                if (!docLoc.startsWith("/")) {
                    docLoc = '/' + docLoc;
                }

                l = new Link("GET", resource, docLoc);
            }

            links.add(l);
        }

        return new ResponseEntity<>(links, HttpStatus.OK);
    }

}
