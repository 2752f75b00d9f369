/*
 * Bundles what an error response needs in one unchecked exception: status, error code, id,
 * remediation, details and links. The message, code and cause go to SASRuntimeException, and the
 * rest is kept here for a handler to copy into the response body.
 */
package com.ralnoro.commons.rest.exceptions;

import com.ralnoro.commons.rest.representations.Link;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * An exception that a resource raises, with everything its error response holds.
 */
public class ResourceException extends SASRuntimeException {
  private final HttpStatus httpStatus;
  private final String errorString;
  private final String remediation;
  private final List<String> details;
  private final List<Link> links;

  /**
   * @param errorString the id of the error response
   */
  public ResourceException(HttpStatus httpStatus, int errorCode, String errorString, String remediation,
          List<String> details, List<Link> links, String message, Throwable cause) {
    super(message, errorCode, cause);
    this.httpStatus = httpStatus;
    this.errorString = errorString;
    this.remediation = remediation;
    // details and links are stored as given and are not copied.
    this.details = details;
    this.links = links;
  }

  public HttpStatus getHttpStatus() {
    return httpStatus;
  }

  public String getErrorString() {
    return errorString;
  }

  public String getRemediation() {
    return remediation;
  }

  public List<String> getDetails() {
    return details;
  }

  public List<Link> getLinks() {
    return links;
  }
}
