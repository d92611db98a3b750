/*
 * Holds the resources of a GRANT/REVOKE and renders them as their stored forms joined by commas.
 */
package com.jaltenor.fabric.parser.statement.security;

import java.util.Collections;
import java.util.List;

/**
 * The resource list of a GRANT/REVOKE.
 */
public class Resources {

    private final List<Resource> resources;

    public Resources(List<Resource> resources) {
        this.resources = Collections.unmodifiableList(resources);
    }

    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public String toString() {
        // There is no space after each comma, and an empty list gives an empty string.
        return String.join(",", resources.stream().map(Resource::toString).toList());
    }
}
