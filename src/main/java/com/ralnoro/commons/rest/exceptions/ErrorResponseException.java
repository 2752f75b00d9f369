/*
 * Carries a ready ErrorResponse body and its HTTP status in a thrown RuntimeException, so that a
 * handler can answer with both.
 */
package com.ralnoro.commons.rest.exceptions;

import com.ralnoro.commons.rest.representations.ErrorResponse;

import org.springframework.http.HttpStatus;

/**
 * A RuntimeException whose HTTP error response is the given {@link ErrorResponse}.
 */
public class ErrorResponseException extends RuntimeException {
  /**
   * transient keeps the body out of Java serialization, so a deserialized exception has a null
   * body.
   */
  private final transient ErrorResponse errorResponse;
  private final HttpStatus httpStatus;

  public ErrorResponseException(ErrorResponse errorResponse, HttpStatus httpStatus) {
    // The exception message is taken from the response, so errorResponse must not be null.
    super(errorResponse.getMessage());
    this.errorResponse = errorResponse;
    this.httpStatus = httpStatus;
  }

  public ErrorResponse getErrorResponse() {
    return errorResponse;
  }

  public HttpStatus getHttpStatus() {
    return httpStatus;
  }
}
