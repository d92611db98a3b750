// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

/**
 * A class node of the catalog: the structure (fields) that datasets are defined by.
 */
public interface ClassNode extends Id {
    String getName();
}
