package com.ralnoro.commons.rest.exceptions;

/**
 * A RuntimeException that carries an error code for the error response.
 */
public class SASRuntimeException extends RuntimeException {
  /**
   * An application error code, separate from the HTTP status.
   */
  private final int errorCode;

  public SASRuntimeException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
