// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of Integer values.
 */
public enum IntegerClass {
    INTEGER;

    public String getClassName() {
        return "Integer";
    }
}
