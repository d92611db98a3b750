// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of DateTime values.
 */
public enum DateTimeClass {
    DATETIME;

    public String getClassName() {
        return "DateTime";
    }
}
