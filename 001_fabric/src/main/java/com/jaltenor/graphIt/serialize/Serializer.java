package com.jaltenor.graphIt.serialize;

/**
 * Writes the result of a graphit run in an output format.
 */
public final class Serializer {

    private Serializer() {
    }

    /**
     * The output formats.
     */
    public enum Type {
        JSON
    }
}
