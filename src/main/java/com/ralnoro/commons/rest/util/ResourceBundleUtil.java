package com.ralnoro.commons.rest.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats localized messages from a resource bundle.
 */
public class ResourceBundleUtil {

	private final String bundleName;

	public ResourceBundleUtil(String bundleName) {
		this.bundleName = bundleName;
	}

	/**
	 * @param key  the message key in the bundle
	 * @param args the arguments for the {@link MessageFormat} pattern
	 * @return the formatted message in the default locale
	 */
	public String formatMessage(String key, Object... args) {
		// getString throws MissingResourceException for an unknown key. A single quote in a
		// pattern must be doubled to print.
		return MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), args);
	}
}
