/*
 * Signals a client error as HTTP 400, passing the status, message and cause to ResourceException
 * with zero and nulls for its other arguments.
 */
package com.ralnoro.commons.rest.exceptions.http;

import com.ralnoro.commons.rest.exceptions.ResourceException;

import org.springframework.http.HttpStatus;

public class BadRequestException extends ResourceException {

  public BadRequestException(String message) {
    this(message, null);
  }

  public BadRequestException(String message, Throwable cause) {
    super(HttpStatus.BAD_REQUEST, 0, null, null, null, null, message, cause);
  }
}
