// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

import java.util.Map;

/**
 * An edge of the catalog model, seen from its source node: the target node and the edge's
 * attributes.
 */
public interface Relation<T> {
    T getNode();

    double getScore();

    String getSource();

    String getNotes();

    Map<String, Property> getProperties();
}
