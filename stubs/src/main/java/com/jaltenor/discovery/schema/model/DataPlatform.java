// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

/**
 * The root node of a crawled data platform; it contains the schemas.
 */
public interface DataPlatform extends Id {
    String getName();
}
