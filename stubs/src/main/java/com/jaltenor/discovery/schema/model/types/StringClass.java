// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of String values.
 */
public enum StringClass {
    STRING;

    public String getClassName() {
        return "String";
    }
}
