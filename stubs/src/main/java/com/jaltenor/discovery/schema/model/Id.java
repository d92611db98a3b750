// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

/**
 * Anything that has a catalog id. The canonical id is the globally unique form; by default it is
 * the id itself.
 */
@FunctionalInterface
public interface Id {
    String getId();

    default String getCanonicalId() {
        return getId();
    }
}
