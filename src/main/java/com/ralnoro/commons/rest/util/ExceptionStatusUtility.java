/*
 * Maps an exception to the HTTP status that a handler should report for it.
 */
package com.ralnoro.commons.rest.util;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.WebRequest;

public final class ExceptionStatusUtility {

	private ExceptionStatusUtility() {
	}

	/**
	 * @return the status of a {@link ResponseStatus} on the exception's class, else 500.
	 */
	public static HttpStatus getStatusForException(Exception e, WebRequest request) {
		// findMergedAnnotation also searches superclasses and meta-annotations, so a subclass of
		// an annotated exception gets the same status.
		ResponseStatus responseStatus = AnnotatedElementUtils.findMergedAnnotation(e.getClass(), ResponseStatus.class);
		return responseStatus == null ? HttpStatus.INTERNAL_SERVER_ERROR : responseStatus.code();
	}
}
