// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.types;

/**
 * The built-in catalog class of Bytes values.
 */
public enum BytesClass {
    BYTES;

    public String getClassName() {
        return "Bytes";
    }
}
