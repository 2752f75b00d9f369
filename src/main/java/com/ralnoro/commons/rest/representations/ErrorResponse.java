/*
 * A mutable error body filled through setters. Null members are left out of the JSON, but the two
 * int members are primitives, so they are always written, as 0 when never set. The errors list
 * holds further ErrorResponse objects, so one response can carry a tree of sub-errors.
 */
package com.ralnoro.commons.rest.representations;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The standard error body: an error code, a message, the HTTP status, an id, a remediation,
 * details, links and nested errors.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {
    private int errorCode;
    private String message;
    private int httpStatusCode;
    private String id;
    private String remediation;
    /**
     * An empty list is still written, since only null members are omitted; leave it null to drop
     * the member.
     */
    private List<String> details;
    private List<Link> links;
    /**
     * Each nested error is serialized by the same rules, so its null members are left out too.
     */
    private List<ErrorResponse> errors;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRemediation() {
        return remediation;
    }

    public void setRemediation(String remediation) {
        this.remediation = remediation;
    }

    public List<String> getDetails() {
        return details;
    }

    public void setDetails(List<String> details) {
        this.details = details;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<ErrorResponse> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorResponse> errors) {
        this.errors = errors;
    }
}
