/*
 * Builds the localized message texts of error responses; each static method reads one key from the
 * L10nMessages bundle and fills that key's MessageFormat placeholders with its arguments.
 */
package com.ralnoro.commons.rest.l10n;

import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.util.Arrays;

import org.springframework.http.MediaType;

/**
 * Localized messages of error responses.
 */
public final class ErrorResponseMessage {
  private static final ResourceBundleUtil l10nBundle = new ResourceBundleUtil("com.ralnoro.commons.rest.support.L10nMessages");

  private ErrorResponseMessage() {
  }

  public static String invalidValueForMember(Object value, String member, String reason) {
    // String.valueOf turns a null value into the text null rather than failing, so a rejected null
    // still shows in the message.
    return l10nBundle.formatMessage("COMMONS_REST_INVALID_VALUE_FOR_MEMBER_FMT_TXT", String.valueOf(value), member, reason);
  }

  public static String resourceInvalid(String resource, String reason) {
    return l10nBundle.formatMessage("COMMONS_REST_RESOURCE_INVALID_FMT_TXT", resource, reason);
  }

  public static String methodNotSupported(String method) {
    return l10nBundle.formatMessage("COMMONS_REST_METHOD_NOT_SUPPORTED_FMT_TXT", method);
  }

  public static String mediaTypeNotAcceptable(String[] accept) {
    // Arrays.toString renders the Accept values as a bracketed list such as [a, b], and gives null
    // for a null array.
    return l10nBundle.formatMessage("COMMONS_REST_MEDIA_TYPE_NOT_ACCEPTABLE_FMT_TXT", Arrays.toString(accept));
  }

  public static String mediaTypeNotSupported(MediaType type) {
    return l10nBundle.formatMessage("COMMONS_REST_MEDIA_TYPE_NOT_SUPPORTED_FMT_TXT", type);
  }
}
