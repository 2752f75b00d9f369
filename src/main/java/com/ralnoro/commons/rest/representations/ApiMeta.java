package com.ralnoro.commons.rest.representations;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Metadata about a web service, held as a set of properties. Its JSON and XML form is the whole
 * property set.
 */
public class ApiMeta {
    private static final String DEPRECATED_SUFFIX = ".deprecated";

    private final Properties properties = new Properties();

    /**
     * Jackson writes the Properties as the whole object, so getters such as getBuild or
     * getMediaTypes never become fields.
     */
    @JsonValue
    public Properties properties() {
        return properties;
    }

    public String get(String name) {
        return properties.getProperty(name);
    }

    public void set(String name, String value) {
        properties.setProperty(name, value);
    }

    public String getDescription() {
        return get("description");
    }

    /**
     * @return the comma-separated paths of property <code>resources</code>, or none.
     */
    public List<String> getResources() {
        String resources = get("resources");
        // An unset or empty property gives an empty, fixed-size list. Parts are not trimmed, so
        // "/a, /b" yields " /b".
        return resources == null || resources.isEmpty() ? Collections.emptyList() : Arrays.asList(resources.split(","));
    }

    /**
     * @return the <code>build.*</code> properties, without the prefix.
     */
    public Build getBuild() {
        // Build is a sorted map, so its keys come out in name order.
        return withPrefix("build.", new Build());
    }

    /**
     * @return a media type for each <code>mediaType.&lt;name&gt;</code> property, whose value is
     * <code>&lt;version&gt;</code> or <code>&lt;version&gt;.deprecated</code>.
     */
    public List<ResourceMediaType> getMediaTypes() {
        List<ResourceMediaType> mediaTypes = new ArrayList<>();

        // The TreeMap sorts the entries by name, so the list order does not depend on the
        // Properties order.
        withPrefix("mediaType.", new TreeMap<>()).forEach((name, value) -> {
            // For example, "1.deprecated" gives version 1 and deprecated true, and "2" gives
            // version 2 and false.
            boolean deprecated = value.endsWith(DEPRECATED_SUFFIX);
            String version = deprecated ? value.substring(0, value.length() - DEPRECATED_SUFFIX.length()) : value;
            // parseInt throws NumberFormatException for a version that is not an integer, such as
            // "2.1" or "".
            mediaTypes.add(new ResourceMediaType(name, Integer.parseInt(version.trim()), deprecated));
        });

        return mediaTypes;
    }

    /**
     * @return each resource of a <code>doc.&lt;resource&gt;</code> property, mapped to its value.
     */
    public Map<String, String> resourceDocs() {
        return withPrefix("doc.", new TreeMap<>());
    }

    private <M extends Map<String, String>> M withPrefix(String prefix, M map) {
        // Only entries with String keys and values are seen, including those from default
        // properties.
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                // A name equal to the prefix maps to the empty key.
                map.put(name.substring(prefix.length()), properties.getProperty(name));
            }
        }

        return map;
    }

    /**
     * A resource (a.k.a. entity) and the version of its media type.
     */
    public static class ResourceMediaType {
        private final String name;
        private final int version;
        private final boolean deprecated;

        public ResourceMediaType(String name, int version, boolean deprecated) {
            this.name = name;
            this.version = version;
            this.deprecated = deprecated;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        public boolean isDeprecated() {
            return deprecated;
        }
    }

    public static class ResourceMediaTypes extends ArrayList<ResourceMediaType> {

        public ResourceMediaTypes(List<ResourceMediaType> mediaTypes) {
            super(mediaTypes);
        }
    }
}
