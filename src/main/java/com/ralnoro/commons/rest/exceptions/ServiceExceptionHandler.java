/*
 * Shared base for Spring MVC exception handlers that answer with an ErrorResponse body. The three
 * createErrorResponse overloads chain down to the last one, and each fills a default on the way:
 * first the exception's message, then a null id. createAndLogErrorResponseEntityObject builds
 * through that chain, logs the result and rewraps it as ResponseEntity<Object>, the type that
 * ResponseEntityExceptionHandler's methods return. extractErrorResponse goes the other way and
 * reads an ErrorResponse from the body of a failed outgoing call.
 */
package com.ralnoro.commons.rest.exceptions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.representations.ErrorResponse;
import com.ralnoro.commons.rest.representations.Link;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * The base of the exception handlers: builds, logs and reads {@link ErrorResponse} bodies.
 */
public abstract class ServiceExceptionHandler extends ResponseEntityExceptionHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceExceptionHandler.class);

  /**
   * One mapper per format is shared by all calls; Jackson mappers can be used from many threads
   * once they are configured.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private static final ObjectMapper XML_MAPPER = new XmlMapper();

  private static final List<MediaType> XML_MEDIA_TYPES = List.of(MediaType.APPLICATION_XML, MediaType.TEXT_XML,
          MediaType.valueOf("application/*+xml"));

  /**
   * Builds an error response whose message is the exception's message.
   */
  protected ResponseEntity<ErrorResponse> createErrorResponse(Throwable ex, HttpStatus status, int errorCode,
          String remediation, List<String> details, List<Link> links, WebRequest request) {
    // If the exception has no message, the response carries a null message.
    return createErrorResponse(ex, ex.getMessage(), status, errorCode, remediation, details, links, request);
  }

  protected ResponseEntity<ErrorResponse> createErrorResponse(Throwable ex, String message, HttpStatus status,
          int errorCode, String remediation, List<String> details, List<Link> links, WebRequest request) {
    return createErrorResponse(ex, message, status, errorCode, remediation, details, links, null, request);
  }

  /**
   * @param errorString the id of the error response
   */
  protected ResponseEntity<ErrorResponse> createErrorResponse(Throwable ex, String message, HttpStatus status,
          int errorCode, String remediation, List<String> details, List<Link> links, String errorString,
          WebRequest request) {
    ErrorResponse errorResponse = new ErrorResponse();
    errorResponse.setErrorCode(errorCode);
    errorResponse.setMessage(message);
    // The status is stored in the body and also used as the response status, so the two agree.
    errorResponse.setHttpStatusCode(status.value());
    errorResponse.setId(errorString);
    errorResponse.setRemediation(remediation);
    errorResponse.setDetails(details);
    errorResponse.setLinks(links);
    return new ResponseEntity<>(errorResponse, status);
  }

  protected ResponseEntity<Object> createAndLogErrorResponseEntityObject(Exception ex, String message,
          HttpStatus status, int errorCode, String remediation, List<Link> links, WebRequest request) {
    // details is always null on this path.
    ResponseEntity<ErrorResponse> response = createErrorResponse(ex, message, status, errorCode, remediation, null,
            links, request);
    logException(ex, response.getBody());
    // A new entity is built only to change the generic type to Object; its body, headers and
    // status are the ones just created.
    return new ResponseEntity<>(response.getBody(), response.getHeaders(), response.getStatusCode());
  }

  protected void logException(Throwable ex, ErrorResponse errorResponse) {
    // ex follows the three placeholder arguments, so SLF4J logs it as the exception with its stack
    // trace, at debug level.
    LOGGER.debug("Answering {} with error code {}: {}", errorResponse.getHttpStatusCode(),
            errorResponse.getErrorCode(), errorResponse.getMessage(), ex);
  }

  /**
   * Reads the body as XML when the remote response's content type is XML, else as JSON.
   *
   * @return the ErrorResponse in the body of the remote response, or null when there is none or it
   * does not parse.
   */
  protected ErrorResponse extractErrorResponse(HttpStatusCodeException ex) {
    String body = ex.getResponseBodyAsString();
    // An empty body holds nothing to parse, so null is returned at once.
    if (body.isEmpty()) {
      return null;
    }

    HttpHeaders headers = ex.getResponseHeaders();
    // Missing headers or a missing content type fall back to JSON parsing.
    MediaType contentType = headers == null ? null : headers.getContentType();
    boolean xml = contentType != null && XML_MEDIA_TYPES.stream().anyMatch(type -> type.includes(contentType));
    try {
      // Malformed bodies and bodies that don't map to ErrorResponse both raise
      // JsonProcessingException, and both lead to null.
      return (xml ? XML_MAPPER : OBJECT_MAPPER).readValue(body, ErrorResponse.class);
    } catch (JsonProcessingException e) {
      LOGGER.debug("The remote response body is not an error response.", e);
      return null;
    }
  }
}
