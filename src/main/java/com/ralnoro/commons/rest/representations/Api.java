package com.ralnoro.commons.rest.representations;

import java.util.ArrayList;

/**
 * A list of links to the resources of a service.
 */
public class Api extends ArrayList<Link> {
}
