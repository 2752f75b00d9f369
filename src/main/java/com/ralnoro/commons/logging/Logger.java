package com.ralnoro.commons.logging;

/**
 * A thin wrapper over an SLF4J logger. Messages use the SLF4J <code>{}</code> form; a trailing
 * Throwable argument is logged as the exception.
 */
public final class Logger {

	private final org.slf4j.Logger delegate;

	/**
	 * Package-private, so a Logger comes only from LoggerFactory.getLogger.
	 */
	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	/**
	 * SLF4J fills in the format only when the level is enabled.
	 */
	public void debug(String format, Object... args) {
		delegate.debug(format, args);
	}

	public void warn(String format, Object... args) {
		delegate.warn(format, args);
	}

	public void error(String format, Object... args) {
		delegate.error(format, args);
	}
}
