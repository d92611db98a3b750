// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

/**
 * Well-known property names of catalog fields.
 */
public enum Category {
    sourceDataType, sqlDataType, sourceNullable, columnSize, sourceEntityType, ordinalPosition, definedBy
}
