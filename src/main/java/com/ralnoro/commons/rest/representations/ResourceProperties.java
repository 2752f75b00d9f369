/*
 * A String-to-String TreeMap, so iteration and JSON output follow the order of the names.
 */
package com.ralnoro.commons.rest.representations;

import java.util.Properties;
import java.util.TreeMap;

/**
 * A set of named string properties, sorted by name.
 */
public class ResourceProperties extends TreeMap<String, String> {

    public ResourceProperties() {
    }

    public ResourceProperties(String key, String value) {
        put(key, value);
    }

    public ResourceProperties(Properties properties) {
        // Keys and values are converted with toString because a Properties entry may hold
        // non-String objects.
        properties.forEach((key, value) -> put(key.toString(), value.toString()));
    }
}
