/*
 * Signals a server-side failure as HTTP 500, passing the status, message and cause to
 * ResourceException with zero and nulls for its other arguments.
 */
package com.ralnoro.commons.rest.exceptions.http;

import com.ralnoro.commons.rest.exceptions.ResourceException;

import org.springframework.http.HttpStatus;

public class ServerErrorException extends ResourceException {

  public ServerErrorException(String message) {
    this(message, null);
  }

  public ServerErrorException(String message, Throwable cause) {
    super(HttpStatus.INTERNAL_SERVER_ERROR, 0, null, null, null, null, message, cause);
  }
}
