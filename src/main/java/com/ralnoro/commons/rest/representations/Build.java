package com.ralnoro.commons.rest.representations;

/**
 * The build information of a service.
 */
public class Build extends ResourceProperties {
}
