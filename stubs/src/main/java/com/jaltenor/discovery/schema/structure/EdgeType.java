// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.structure;

/**
 * The edge types of the catalog graph that can be searched.
 */
public enum EdgeType {
    refersTo
}
