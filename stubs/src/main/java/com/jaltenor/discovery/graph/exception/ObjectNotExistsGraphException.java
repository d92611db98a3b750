// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.exception;

/**
 * The requested object is not in the catalog graph (in that version).
 */
public class ObjectNotExistsGraphException extends RuntimeException {
    public ObjectNotExistsGraphException(String message) {
        super(message);
    }
}
