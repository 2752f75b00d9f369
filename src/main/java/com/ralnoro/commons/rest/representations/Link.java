package com.ralnoro.commons.rest.representations;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A link to a resource: the HTTP method to use, the link relation, the path within the service
 * and, for a resource outside the service, its full URI.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link {
    private String method;
    private String rel;
    private String href;
    private String uri;

    /**
     * Jackson needs this constructor to read a Link.
     */
    public Link() {
    }

    public Link(String method, String rel, String href) {
        // A link inside the service has no uri, and NON_NULL then leaves the uri out of the JSON.
        this(method, rel, href, null);
    }

    public Link(String method, String rel, String href, String uri) {
        this.method = method;
        this.rel = rel;
        this.href = href;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }

    public String getUri() {
        return uri;
    }
}
