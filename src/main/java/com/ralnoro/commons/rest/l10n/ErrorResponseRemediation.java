/*
 * Builds the localized remediation texts that tell a client how to fix a failed request; each
 * method formats one key of the same L10nMessages bundle that the error messages use.
 */
package com.ralnoro.commons.rest.l10n;

import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.util.List;
import java.util.Set;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Localized remediations of error responses.
 */
public final class ErrorResponseRemediation {
  private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

  private ErrorResponseRemediation() {
  }

  public static String correctErrorsAndRetry() {
    return l10nBundle.formatMessage("COMMONS_REST_CORRECT_ERRORS_AND_RETRY_TXT");
  }

  public static String methodNotSupported(Set<HttpMethod> supported) {
    // String.valueOf prints the set in its own toString form, or null when the set is null.
    return l10nBundle.formatMessage("COMMONS_REST_USE_SUPPORTED_METHOD_FMT_TXT", String.valueOf(supported));
  }

  public static String mediaTypeNotAcceptable(List<MediaType> supported) {
    // MediaType.toString joins the list into one comma-separated string, so the text names every
    // supported type.
    return l10nBundle.formatMessage("COMMONS_REST_ACCEPT_SUPPORTED_MEDIA_TYPE_FMT_TXT", MediaType.toString(supported));
  }

  public static String mediaTypeNotSupported(List<MediaType> supported) {
    return l10nBundle.formatMessage("COMMONS_REST_SEND_SUPPORTED_MEDIA_TYPE_FMT_TXT", MediaType.toString(supported));
  }
}
