// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of Real values.
 */
public enum RealClass {
    REAL;

    public String getClassName() {
        return "Real";
    }
}
