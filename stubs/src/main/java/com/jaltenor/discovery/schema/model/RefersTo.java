// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

/**
 * A foreign-key style reference from one class to another.
 */
public interface RefersTo<T> extends Relation<T> {
    /**
     * The edge property of the given name, or null.
     */
    Property property(String name);
}
