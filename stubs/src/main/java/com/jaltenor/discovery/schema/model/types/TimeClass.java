// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of Time values.
 */
public enum TimeClass {
    TIME;

    public String getClassName() {
        return "Time";
    }
}
