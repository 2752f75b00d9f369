/*
 * Builds an ApiMeta by layering property sources in a fixed order: the classpath file
 * apiMeta.config, then buildInfo.config with its "buildInfo." keys renamed, then two environment
 * properties, then the OpenAPI specification. Later sources overwrite earlier values stored under
 * the same key. A missing or unreadable file is logged and skipped, so load still returns an
 * ApiMeta, possibly with no properties. Each load call builds a fresh ApiMeta, and the factory
 * keeps no per-call state.
 */
package com.ralnoro.commons.rest.controllers.apimeta;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.representations.ApiMeta;
import com.ralnoro.commons.rest.support.LogMessages;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.env.Environment;

public class ApiMetaFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiMetaFactory.class);

    private static final String API_META_CONFIG = "/apiMeta.config";
    private static final String BUILD_INFO_CONFIG = "/buildInfo.config";

    /**
     * Created eagerly and shared by every getInstance caller; it holds no mutable fields.
     */
    private static ApiMetaFactory instance = new ApiMetaFactory();

    public static ApiMetaFactory getInstance() {
        return instance;
    }

    public ApiMeta load(Environment environment) {
        ApiMeta apiMeta = new ApiMeta();

        // Retrieve apiMeta.config from the classpath
        URL apiMetaUrl = getApiMetaUrl();

        if (apiMetaUrl != null) {
            // Any failure to open or parse the file is logged with the same message as a missing
            // file.
            try (InputStream is = apiMetaUrl.openStream()) {
                Properties properties = new Properties();
                properties.load(is);

                apiMeta.properties().putAll(properties);
            } catch (Exception e) {
                LOGGER.error(LogMessages.CONFIGURATION_NOTFOUND, API_META_CONFIG);
            }
        } else {
            LOGGER.error(LogMessages.CONFIGURATION_NOTFOUND, API_META_CONFIG);
        }

        // Retrieve buildInfo.config from classpath
        URL buildInfoUrl = getBuildInfoUrl();
        LOGGER.debug("build info url: {}", buildInfoUrl);

        if (buildInfoUrl != null) {

            try {
                LOGGER.debug("build info url: {}", buildInfoUrl);
                try (InputStream is = buildInfoUrl.openStream()) {
                    Properties properties = new Properties();
                    properties.load(is);

                    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                        String key = entry.getKey().toString();
                        String value = entry.getValue().toString();

                        if (key.startsWith("buildInfo.")) {
                            // String.replace rewrites every occurrence, so "buildInfo.number"
                            // becomes "build.number" and "buildInfo.a.buildInfo.b" becomes
                            // "build.a.build.b".
                            apiMeta.properties().put(key.replace("buildInfo.", "build."), value);
                        } else {
                            // Other keys are copied unchanged and replace any apiMeta.config value
                            // with the same key.
                            apiMeta.properties().put(key, value);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(LogMessages.CONFIGURATION_NOTFOUND, BUILD_INFO_CONFIG);
            }
        } else {
            LOGGER.error(LogMessages.CONFIGURATION_NOTFOUND, BUILD_INFO_CONFIG);
        }


        // Setting label and description here means the specification's title and description are
        // not used for them.
        if (environment.containsProperty("info.service.legalName")) {
            apiMeta.properties().put("label", environment.getProperty("info.service.legalName"));
        }

        if (environment.containsProperty("info.service.description")) {
            apiMeta.properties().put("description", environment.getProperty("info.service.description"));
        }

        // Runs last, so the specification's name, version and resources override the file values;
        // description and label are each taken from it only when not set yet.
        initFromSpecification(apiMeta, environment);

        return apiMeta;
    }

    /**
     * A leading slash makes getResource search from the classpath root; it returns null when the
     * file is absent. Being protected, these lookups can be overridden by a subclass.
     */
    protected URL getApiMetaUrl() {
        return ApiMetaFactory.class.getResource(API_META_CONFIG);
    }

    protected URL getBuildInfoUrl() {
        return ApiMetaFactory.class.getResource(BUILD_INFO_CONFIG);
    }

    private void initFromSpecification(ApiMeta apiMeta, Environment environment) {
        OpenApiSpec swagger = OpenApiSpec.openApiSpec(environment);

        // With no readable specification, the properties stay exactly as loaded above.
        if (swagger != null) {
            swagger.configure(apiMeta);
        }
    }
}
