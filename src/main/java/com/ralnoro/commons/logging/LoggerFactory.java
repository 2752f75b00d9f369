/*
 * Creates a wrapper Logger around the SLF4J logger named for the given class.
 */
package com.ralnoro.commons.logging;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
