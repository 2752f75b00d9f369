package com.ralnoro.commons.rest.exceptions;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.correlator.CorrelatorHolder;
import com.ralnoro.commons.rest.l10n.ErrorResponseMessage;
import com.ralnoro.commons.rest.l10n.ErrorResponseRemediation;
import com.ralnoro.commons.rest.representations.ErrorResponse;
import com.ralnoro.commons.rest.representations.Link;
import com.ralnoro.commons.rest.support.LogMessages;
import com.ralnoro.commons.rest.util.ExceptionStatusUtility;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * This is a complete ControllerAdvice implementation of ExceptionHandler, creating a complete ErrorResponse according to
 * the standard sasErrorResponse schema definition.
 *
 */
@ControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public final class CompleteExceptionHandler extends ServiceExceptionHandler implements ResponseBodyAdvice<Object> {
  // logging configuration
  private static final Logger LOGGER = LoggerFactory.getLogger(CompleteExceptionHandler.class);

  // localization
  private final static ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

  @Override
  protected ResponseEntity<Object> handleMethodArgumentNotValid(
          MethodArgumentNotValidException ex,
          HttpHeaders headers,
          HttpStatus status,
          WebRequest request) {

    // get L10n message and remediation
    final int errorCode = 0;
    final String message = l10nBundle.formatMessage("COMMONS_REST_REQUEST_NOT_VALID_TXT");
    final String remediation = ErrorResponseRemediation.correctErrorsAndRetry();
    List<Link> links = Collections.emptyList();

    // convert the validation errors into exception details
    List<ErrorResponse> nestedErrors  = new ArrayList<>();
    // Field errors are added before global errors, so nested errors keep that order in the
    // response.
    ex.getBindingResult().getFieldErrors()
            .stream()
            .map(this::toErrorResponse)
            .forEach(nestedErrors::add);
    // Global (object-level) errors come from class-level constraints and have no field or rejected
    // value.
    ex.getBindingResult().getGlobalErrors()
            .stream()
            .map(this::toErrorResponse)
            .forEach(nestedErrors::add);

    // get the error response structure
    ResponseEntity<ErrorResponse> errorResponseEntity = createErrorResponse(ex, message, status,
            errorCode, remediation, null, links, request);

    // log error
    ErrorResponse errorResponse = errorResponseEntity.getBody();
    // The nested validation errors are set after createErrorResponse so they appear in the body
    // before it is logged.
    errorResponse.setErrors(nestedErrors);
    logException(ex, errorResponse);

    // return error response
    return new ResponseEntity<Object>(errorResponse, errorResponseEntity.getHeaders(), errorResponseEntity.getStatusCode());
  }

  private ErrorResponse toErrorResponse(FieldError error) {
    // convert each field error into a nested error structure
    ErrorResponse errorResponse = new ErrorResponse();
    final String message = ErrorResponseMessage.invalidValueForMember(
            error.getRejectedValue(), error.getField(), error.getDefaultMessage());
    // Field-level validation failures always carry error code 1020 and status 400, whatever status
    // the outer response has.
    errorResponse.setErrorCode(1020);
    errorResponse.setMessage(message);
    errorResponse.setHttpStatusCode(HttpStatus.BAD_REQUEST.value());
    return errorResponse;
  }

  private ErrorResponse toErrorResponse(ObjectError error) {
    // convert each object error into a nested error structure
    ErrorResponse errorResponse = new ErrorResponse();
    final String message = ErrorResponseMessage.resourceInvalid(error.getObjectName(), error.getDefaultMessage());
    // Object-level validation failures always carry error code 1021 and status 400.
    errorResponse.setErrorCode(1021);
    errorResponse.setMessage(message);
    errorResponse.setHttpStatusCode(HttpStatus.BAD_REQUEST.value());
    return errorResponse;
  }

  @Override
  protected ResponseEntity<Object> handleHttpRequestMethodNotSupported(
          HttpRequestMethodNotSupportedException ex,
          HttpHeaders headers,
          HttpStatus status,
          WebRequest request) {
    // get L10n message and remediation
    final int errorCode = 0;
    // The remediation lists the HTTP methods the endpoint supports.
    final String message = ErrorResponseMessage.methodNotSupported(ex.getMethod());
    final String remediation = ErrorResponseRemediation.methodNotSupported(ex.getSupportedHttpMethods());
    List<Link> links = Collections.emptyList();

    // build response
    return createAndLogErrorResponseEntityObject(ex, message, status, errorCode, remediation, links, request);
  }

  @Override
  protected ResponseEntity<Object> handleHttpMediaTypeNotAcceptable(
          HttpMediaTypeNotAcceptableException ex,
          HttpHeaders headers,
          HttpStatus status,
          WebRequest request) {
    // get L10n message and remediation
    final int errorCode = 1005;
    // The message quotes the client's Accept header values, and the remediation lists the media
    // types the server can produce.
    final String message = ErrorResponseMessage.mediaTypeNotAcceptable(request.getHeaderValues(HttpHeaders.ACCEPT));
    final String remediation = ErrorResponseRemediation.mediaTypeNotAcceptable(ex.getSupportedMediaTypes());
    List<Link> links = Collections.emptyList();

    // build response
    return createAndLogErrorResponseEntityObject(ex, message, status, errorCode, remediation, links, request);
  }

  @Override
  protected ResponseEntity<Object> handleHttpMediaTypeNotSupported(
          HttpMediaTypeNotSupportedException ex,
          HttpHeaders headers,
          HttpStatus status,
          WebRequest request) {
    // get L10n message and remediation
    final int errorCode = 0;
    // The content type the client sent is reported together with the types the endpoint accepts.
    final String message = ErrorResponseMessage.mediaTypeNotSupported(ex.getContentType());
    final String remediation = ErrorResponseRemediation.mediaTypeNotSupported(ex.getSupportedMediaTypes());
    List<Link> links = Collections.emptyList();

    // build response
    return createAndLogErrorResponseEntityObject(ex, message, status, errorCode, remediation, links, request);
  }

  @ExceptionHandler(ResourceException.class)
  public ResponseEntity<ErrorResponse> processResourceException(RuntimeException e, WebRequest request) {
    // The cast cannot fail because this handler is registered only for ResourceException.
    ResourceException ex = (ResourceException) e;

    // get info from exception
    HttpStatus status = ex.getHttpStatus();
    int errorCode = ex.getErrorCode();
    // The error string from the exception is passed to the overload that sets the response id.
    String errorString = ex.getErrorString();
    String remediation = ex.getRemediation();
    List<String> details = ex.getDetails();
    List<Link> links = ex.getLinks();

    // build response
    return createErrorResponse(ex, ex.getMessage(), status, errorCode, remediation, details, links, errorString, request);
  }

  @ExceptionHandler(SASRuntimeException.class)
  public ResponseEntity<ErrorResponse> processSASRuntimeException(RuntimeException e, WebRequest request) {
    // The cast cannot fail because this handler is registered only for SASRuntimeException. The
    // status is always 500, regardless of the exception.
    SASRuntimeException ex = (SASRuntimeException) e;

    // build info from exception
    HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
    final int errorCode = ex.getErrorCode();

    // build default response
    ResponseEntity<ErrorResponse> resp = createErrorResponse(ex, ex.getMessage(), status, errorCode, null, null, null, request);
    // log message
    logException(e, resp.getBody());
    return resp;
  }

  /**
   * Handler if the client disconnects before the response is sent. (Uses Tomcat specific exception.)
   */
  @ExceptionHandler(IOException.class)
  public ResponseEntity<ErrorResponse> processClientAbortException(IOException e, WebRequest request) {
    // check if it is a client abort exception
    if(e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")){
      LOGGER.warn(LogMessages.CLIENT_ABORT_EXCEPTION, request.getDescription(true), e.getClass().getName(), e.getMessage());
      LOGGER.debug("The client closed the connection before the reply was sent.", e);
      // Returning null writes no error body, since the client has already closed the connection
      // and nothing can be delivered; only the Tomcat ClientAbortException class, matched by name,
      // takes this path.
      return null;
    }

    // Any other IOException is treated like an unhandled exception, so it gets the generic error
    // response and status.
    return defaultErrorHandler(e, request);
  }

  @Override
  public ResponseEntity<Object> handleHttpMessageNotReadable(
          HttpMessageNotReadableException ex,
          HttpHeaders headers,
          HttpStatus status,
          WebRequest request) {

    // build information
    String message = l10nBundle.formatMessage("COMMONS_REST_BODY_INVALID");
    // An unreadable body uses error code 0 with no remediation or links.
    return createAndLogErrorResponseEntityObject(ex, message, status, 0, null, null, request);
  }


  /**
   * ErrorResponseExceptions are <code>RuntimeException</code>s that have an {@link ErrorResponse} as a
   * representation for the HTTP error response.
   *
   * This method will inject the original request URI into the
   * {@link ErrorResponse#getDetails() details},and if a
   * trace id is available from {@link CorrelatorHolder},
   * that trace id will be included in the {@link ErrorResponse#getDetails()
   * details} as well.
   * <p>
   * The exception handler chain is
   * {@link org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver
   * ExceptionHandlerExceptionResolver} ->
   * {@link org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver ResponseStatusExceptionResolver} ->
   * {@link org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver DefaultHandlerExceptionResolver}.
   * <p>
   * {@link org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver
   * ExceptionHandlerExceptionResolver} is used in preference
   * over {@link org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver ResponseStatusExceptionResolver}, so it
   * makes more sense to handle this type of {@link RuntimeException} here.
   *
   * @param e the RuntimeException
   * @param request a WebRequest
   * @return  ResponseEntity
   */
  @ExceptionHandler(ErrorResponseException.class)
  public ResponseEntity<ErrorResponse> processErrorResponseException(ErrorResponseException e, WebRequest request) {
    // get ErrorResponse from the exception
    ErrorResponse report = e.getErrorResponse();

    // set URI to response
    if (request instanceof ServletWebRequest) {
      ServletWebRequest servletWebRequest = (ServletWebRequest) request;
      HttpServletRequest nativeRequest = servletWebRequest.getNativeRequest(HttpServletRequest.class);
      if (null != nativeRequest) {
        String requestURI = nativeRequest.getRequestURI();
        // The ErrorResponse from the exception may have no details list yet; one is created so the
        // path can be appended.
        if (report.getDetails() == null) {
          report.setDetails(new ArrayList<String>());
        }
        // This adds to the exception's own ErrorResponse object, so handling the same exception
        // instance twice would append the path twice.
        report.getDetails().add("path: " + requestURI);
      }
    }

    // append the trace id in the response exception
    // (unless it is already included)
    String traceId = CorrelatorHolder.getTraceId();
    if (traceId != null) {
      List<String> details = report.getDetails();
      if (details == null) {
        details = new ArrayList<String>();
        report.setDetails(details);
      }
      // A trace id already present in the details, for example one set by the code that threw, is
      // not added a second time, so the details carry at most one "traceId: " entry from this
      // handler.
      if (!containsElementWithPrefix(details, "traceId: ")) {
        details.add("traceId: " + traceId);
      }
    }

    // hand the ErrorResponse to the holder
    ErrorResponseHolder.set(report);

    // HttpHeaders is used as a mutable MultiValueMap so the flag header can be added before the
    // entity is built.
    MultiValueMap<String, String> responseHeaders = new HttpHeaders();

    // set server response flag
    responseHeaders.add("SAS-Service-Response-Flag", "true");

    // log error
    logException(e, report);

    // return response
    return new ResponseEntity<ErrorResponse>(report, responseHeaders, e.getHttpStatus());
  }

  /**
   * Spring Security denials map to 403, and the same value is used as the error code.
   */
  @ExceptionHandler(AccessDeniedException.class)
  public ResponseEntity<ErrorResponse> processAccessDeniedException(RuntimeException e, WebRequest request) {
    // build default response
    ResponseEntity<ErrorResponse> response = createErrorResponse(
            e, HttpStatus.FORBIDDEN, HttpStatus.FORBIDDEN.value(), null, null, null, request);
    // log message
    logException(e, response.getBody());
    return response;
  }

  @ExceptionHandler(HttpStatusCodeException.class)
  public ResponseEntity<ErrorResponse> processHttpStatusCodeException(HttpStatusCodeException e, WebRequest request) {
    // default values
    String message = null;
    HttpStatus status = e.getStatusCode();
    int errorCode = status.value();
    // When the remote call returned no parsable ErrorResponse, the status code and its reason
    // phrase become the error code and id. For example, 404 gives error code 404 and "Not Found".
    String errorString = e.getStatusCode().getReasonPhrase();
    String remediation = null;
    List<String> details = null;
    List<Link> links = null;

    // extract detailed information from the HttpStatusCodeException error response (if any)
    ErrorResponse response = extractErrorResponse(e);
    // When the remote body contains an ErrorResponse, its fields replace those defaults. Only the
    // HTTP status still comes from the exception.
    if (response != null) {
      // extract values from errorResponse
      message = response.getMessage();
      errorCode = response.getErrorCode();
      errorString = response.getId();
      remediation = response.getRemediation();
      details = response.getDetails();
      links = response.getLinks();
    }

    // build response
    ResponseEntity<ErrorResponse> result = createErrorResponse(e, message, status, errorCode, remediation, details, links, errorString, request);
    // log error response entity
    logException(e, result.getBody());
    return result;
  }

  /**
   * This is the catch-all for exceptions no more specific handler matches. The status is derived
   * from the exception rather than fixed at 500.
   */
  @ExceptionHandler({Exception.class, RuntimeException.class})
  public ResponseEntity<ErrorResponse> defaultErrorHandler(Exception e, WebRequest request) {
    // log exception arguments and establish status code to be returned
    LOGGER.error(LogMessages.INTERNAL_SERVER_ERROR, request.getDescription(true), e.getClass().getName(), e.getMessage());
    // The stack trace is logged separately at warn level, apart from the one-line error summary.
    LOGGER.warn(LogMessages.EXCEPTION_DETAILS, e);
    HttpStatus status = ExceptionStatusUtility.getStatusForException(e, request);

    // build default response
    ResponseEntity<ErrorResponse> result = createErrorResponse(e, status, 0, null, null, null, request);
    // log error response entity
    logException(e, result.getBody());
    return result;
  }

  /**
   * This admits every controller method declared to return ResponseEntity, but beforeBodyWrite
   * only changes the response when the body is an ErrorResponse.
   */
  @Override
  public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
    // only rewrite body when returnType is a ResponseEntity
    return ResponseEntity.class.isAssignableFrom(returnType.getParameterType());
  }

  @Override
  public Object beforeBodyWrite(
          Object body,
          MethodParameter returnType,
          MediaType selectedContentType,
          Class<? extends HttpMessageConverter<?>> selectedConverterType,
          ServerHttpRequest request,
          ServerHttpResponse response) {
    // inspect the body and set the correct content-type
    if (body instanceof ErrorResponse) {
      HttpHeaders headers = response.getHeaders();
      // JSON and XML error bodies, including vendor "+json" and "+xml" types, get the versioned
      // error media type. Any other negotiated content type keeps its header unchanged.
      if (MediaType.valueOf("application/*+json").isCompatibleWith(selectedContentType) ||
              MediaType.APPLICATION_JSON.isCompatibleWith(selectedContentType)) {
        headers.set(HttpHeaders.CONTENT_TYPE, "application/vnd.sas.error+json;version=2;charset=UTF-8");
      } else if (MediaType.valueOf("application/*+xml").isCompatibleWith(selectedContentType) ||
              MediaType.APPLICATION_XML.isCompatibleWith(selectedContentType)) {
        headers.set(HttpHeaders.CONTENT_TYPE, "application/vnd.sas.error+xml;version=2;charset=UTF-8");
      }
    }
    // The body is passed through unchanged; only the Content-Type header may be rewritten.
    return body;
  }

  /**
   * Returns false for an empty list. The list must not contain null elements.
   */
  private static boolean containsElementWithPrefix(List<String> list, String prefix) {
    for (String s : list){
      if (s.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
