// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of Date values.
 */
public enum DateClass {
    DATE;

    public String getClassName() {
        return "Date";
    }
}
