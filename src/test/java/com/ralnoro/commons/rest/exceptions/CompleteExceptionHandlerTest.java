/*
 * Tests CompleteExceptionHandler through a standalone MockMvc that pairs it, as controller advice,
 * with a controller whose endpoints mostly throw one exception type each. Each test sends requests
 * and checks the status, Content-Type, response headers and fields of the JSON or XML error body.
 * The trace id kept by CorrelatorHolder is static state: one test sets it, and it is cleared after
 * every test so it cannot leak into the next.
 */
package com.ralnoro.commons.rest.exceptions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.commons.rest.correlator.CorrelatorHolder;
import com.ralnoro.commons.rest.representations.ErrorResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;

class CompleteExceptionHandlerTest {

  /**
   * Compared verbatim with the Content-Type header, so version and charset must match exactly,
   * parameter order included.
   */
  private static final String ERROR_JSON = "application/vnd.sas.error+json;version=2;charset=UTF-8";

  /**
   * Carries nothing but its annotation; the last test expects that annotated status, 418, to reach
   * the response instead of a generic 500.
   */
  @ResponseStatus(HttpStatus.I_AM_A_TEAPOT)
  static class TeapotException extends RuntimeException {
  }

  @RestController
  static class ThrowingController {

    @GetMapping("/resource")
    void resource() {
      // The test expects 1234 as errorCode, "book.conflict" as id, "Reload the book." as
      // remediation, the list as details and "The book was changed." as message in the body.
      throw new ResourceException(HttpStatus.CONFLICT, 1234, "book.conflict", "Reload the book.",
              List.of("title: Dune"), null, "The book was changed.", null);
    }

    @GetMapping("/errorResponse")
    void errorResponse() {
      ErrorResponse errorResponse = new ErrorResponse();
      errorResponse.setMessage("The book is gone.");
      // Wrapped in an ArrayList so the list stays mutable; the test expects "path: /errorResponse"
      // after this entry and the trace id, already present, not to be added twice.
      errorResponse.setDetails(new ArrayList<>(List.of("traceId: t-1")));
      throw new ErrorResponseException(errorResponse, HttpStatus.GONE);
    }

    @GetMapping("/invalid")
    void invalid() throws Exception {
      MapBindingResult result = new MapBindingResult(new HashMap<>(), "book");
      // A field error rejecting the value -1 for field "pages"; the test expects error code 1020
      // and a message quoting both.
      result.addError(new FieldError("book", "pages", -1, false, null, null, "must be positive"));
      // An object-level error with no field; the test expects error code 1021 for it.
      result.addError(new ObjectError("book", "has no title"));
      throw new MethodArgumentNotValidException(
              new MethodParameter(ThrowingController.class.getDeclaredMethod("invalid"), -1), result);
    }

    /**
     * Never meant to run: it gives Spring a JSON-bound body so that its own refusals, unreadable
     * JSON or an unsupported media type, happen before the method is called.
     */
    @PostMapping("/body")
    void body(@RequestBody Map<String, Object> body) {
    }

    @GetMapping("/remote/{body}")
    void remote(@PathVariable String body) {
      String json = "{\"errorCode\":7,\"message\":\"No such book.\",\"httpStatusCode\":404,\"id\":\"book.missing\"}";
      String xml = "<ErrorResponse><errorCode>7</errorCode><message>No such book.</message>"
              + "<httpStatusCode>404</httpStatusCode><id>book.missing</id></ErrorResponse>";
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.valueOf("application/vnd.sas.error+xml;version=2"));
      // "json" and "xml" pick the two encodings of the same error, and any other segment gets HTML
      // that cannot be read as one.
      String remote = body.equals("json") ? json : body.equals("xml") ? xml : "<html/>";
      // Only the XML body gets a vendor Content-Type; the JSON body is sent without one and is
      // still expected to be parsed.
      throw HttpClientErrorException.create(HttpStatus.NOT_FOUND, "Not Found", body.equals("xml") ? headers : null,
              remote.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    @GetMapping("/denied")
    void denied() {
      throw new AccessDeniedException("No access.");
    }

    @GetMapping("/failure/{teapot}")
    void failure(@PathVariable boolean teapot) {
      // true gives the annotated exception, expected as 418; false gives a plain exception,
      // expected as 500 with its message.
      throw teapot ? new TeapotException() : new IllegalStateException("Broken.");
    }
  }

  /**
   * The default request adds Accept: application/json to every request unless a test overrides it,
   * as the XML request does.
   */
  private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new ThrowingController())
          .setControllerAdvice(new CompleteExceptionHandler())
          .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();

  @AfterEach
  void clearTraceId() {
    // Without this, a trace id set in one test would show up in error details of later tests.
    CorrelatorHolder.setTraceId(null);
  }

  @Test
  void resourceExceptionGivesItsOwnErrorBody() throws Exception {
    mvc.perform(get("/resource"))
            .andExpect(status().isConflict())
            .andExpect(header().string("Content-Type", ERROR_JSON))
            .andExpect(jsonPath("$.errorCode").value(1234))
            .andExpect(jsonPath("$.httpStatusCode").value(409))
            .andExpect(jsonPath("$.id").value("book.conflict"))
            .andExpect(jsonPath("$.message").value("The book was changed."))
            .andExpect(jsonPath("$.remediation").value("Reload the book."))
            .andExpect(jsonPath("$.details[0]").value("title: Dune"));

    // The same exception asked for as XML switches to the XML vendor type and an XML body.
    mvc.perform(get("/resource").accept(MediaType.APPLICATION_XML))
            .andExpect(header().string("Content-Type", "application/vnd.sas.error+xml;version=2;charset=UTF-8"))
            .andExpect(content().string(containsString("<id>book.conflict</id>")));
  }

  @Test
  void errorResponseExceptionGetsPathAndOneTraceId() throws Exception {
    // Set before the request so the handler finds a trace id already matching the one in the
    // details.
    CorrelatorHolder.setTraceId("t-1");

    mvc.perform(get("/errorResponse"))
            .andExpect(status().isGone())
            .andExpect(header().string("SAS-Service-Response-Flag", "true"))
            .andExpect(jsonPath("$.message").value("The book is gone."))
            .andExpect(jsonPath("$.details", contains("traceId: t-1", "path: /errorResponse")));
  }

  @Test
  void validationFailuresBecomeNestedErrors() throws Exception {
    mvc.perform(get("/invalid"))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.message").value("The request is not valid."))
            .andExpect(jsonPath("$.remediation").value("Correct the errors and retry the request."))
            .andExpect(jsonPath("$.errors[0].errorCode").value(1020))
            .andExpect(jsonPath("$.errors[0].message").value(containsString("\"-1\" is not valid for member \"pages\"")))
            .andExpect(jsonPath("$.errors[1].errorCode").value(1021))
            .andExpect(jsonPath("$.errors[1].message").value(containsString("has no title")));
  }

  @Test
  void requestsSpringRefusesGetTheErrorBody() throws Exception {
    // "{" is malformed JSON, so Spring fails to read the body and the handler turns that into a
    // 400 error body.
    mvc.perform(post("/body").contentType(MediaType.APPLICATION_JSON).content("{"))
            .andExpect(status().isBadRequest())
            .andExpect(header().string("Content-Type", ERROR_JSON))
            .andExpect(jsonPath("$.message").value("The request body could not be read."));

    // A Map body cannot be read from text/plain, giving 415 with the refused type named in the
    // message.
    mvc.perform(post("/body").contentType(MediaType.TEXT_PLAIN).content("book"))
            .andExpect(status().isUnsupportedMediaType())
            .andExpect(jsonPath("$.message").value(containsString("text/plain")));

    // /resource maps GET only, so POST gives 405 and the remediation names the allowed method.
    mvc.perform(post("/resource"))
            .andExpect(status().isMethodNotAllowed())
            .andExpect(jsonPath("$.remediation").value(containsString("GET")));
  }

  @Test
  void remoteErrorsPassOnTheirErrorResponse() throws Exception {
    // Both encodings must yield the same fields, taken from the remote error body, not from the
    // status.
    for (String body : List.of("json", "xml")) {
      mvc.perform(get("/remote/" + body))
              .andExpect(status().isNotFound())
              .andExpect(jsonPath("$.errorCode").value(7))
              .andExpect(jsonPath("$.id").value("book.missing"))
              .andExpect(jsonPath("$.message").value("No such book."));
    }

    // An unreadable body falls back to the status: errorCode 404 and id "Not Found", the status
    // text passed to create.
    mvc.perform(get("/remote/html"))
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.errorCode").value(404))
            .andExpect(jsonPath("$.id").value("Not Found"));
  }

  @Test
  void otherExceptionsGetTheirStatus() throws Exception {
    // The expected 403 and message "No access." come from the exception alone, as the controller
    // sets neither.
    mvc.perform(get("/denied"))
            .andExpect(status().isForbidden())
            .andExpect(jsonPath("$.errorCode").value(403))
            .andExpect(jsonPath("$.message").value("No access."));

    mvc.perform(get("/failure/false"))
            .andExpect(status().isInternalServerError())
            .andExpect(header().string("Content-Type", ERROR_JSON))
            .andExpect(jsonPath("$.message").value("Broken."));

    // Only the status is checked here: the 418 from the annotation.
    mvc.perform(get("/failure/true")).andExpect(status().isIAmATeapot());
  }
}
