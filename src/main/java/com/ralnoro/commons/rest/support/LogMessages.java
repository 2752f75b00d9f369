/*
 * Constant SLF4J message formats for the library's log output; each {} placeholder is filled, in
 * order, by one logging argument.
 */
package com.ralnoro.commons.rest.support;

/**
 * Log message formats, in the SLF4J <code>{}</code> form.
 */
public final class LogMessages {

	public static final String QUERY_INTROSPECTION_FAILED = "The bean class {} could not be introspected.";
	public static final String CONFIGURATION_NOTFOUND = "The configuration file {} was not found or could not be read.";
	public static final String OPENAPI_SPECIFICATION_SYNTAX_ERROR = "The OpenAPI specification {} has a syntax error.";
	public static final String OPENAPI_SPECIFICATION_UNREADABLE = "The OpenAPI specification {} could not be read.";
	/**
	 * Has no placeholder, so it takes no arguments.
	 */
	public static final String OPENAPI_SPECIFICATION_NOT_FOUND = "No OpenAPI specification (swagger.yaml or swagger.json) was found on the classpath.";
	public static final String EXCEPTION_DETAILS = "Exception details:";
	/**
	 * Takes three arguments: the malformed URL, the setting that held it, and the value used in
	 * its place.
	 */
	public static final String MALFORMED_SAS_URL_EXTERNAL_REFERENCE = "The URL {} set in {} is malformed; {} is used instead.";
	/**
	 * This and the next format each take three arguments: the request, then two more values.
	 */
	public static final String CLIENT_ABORT_EXCEPTION = "The client aborted the request {}: {} {}";
	public static final String INTERNAL_SERVER_ERROR = "The request {} failed: {} {}";

	private LogMessages() {
	}
}
