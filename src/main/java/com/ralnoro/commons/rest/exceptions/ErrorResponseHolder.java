package com.ralnoro.commons.rest.exceptions;

import com.ralnoro.commons.rest.representations.ErrorResponse;

/**
 * Holds the last error response of the current thread.
 */
public final class ErrorResponseHolder {
  private static final ThreadLocal<ErrorResponse> ERROR_RESPONSE = new ThreadLocal<>();

  private ErrorResponseHolder() {
  }

  /**
   * Replaces the thread's earlier response; setting null clears it.
   */
  public static void set(ErrorResponse errorResponse) {
    ERROR_RESPONSE.set(errorResponse);
  }
}
