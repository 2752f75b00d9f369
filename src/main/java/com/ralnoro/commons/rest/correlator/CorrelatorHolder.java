package com.ralnoro.commons.rest.correlator;

/**
 * Holds the trace id of the request the current thread serves.
 */
public final class CorrelatorHolder {

	private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

	private CorrelatorHolder() {
	}

	public static String getTraceId() {
		return TRACE_ID.get();
	}

	public static void setTraceId(String traceId) {
		// Per thread: a pooled thread keeps the id until it is set again.
		TRACE_ID.set(traceId);
	}
}
