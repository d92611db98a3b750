package com.jaltenor.graphIt.serialize;

import com.jaltenor.fabric.common.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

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

    /**
     * Writes the document (maps, lists and plain values) in the format; null fields are kept.
     */
    public static void write(Object document, Type type, Writer out) {
        try {
            switch (type) {
                case JSON -> Json.get(Json.Feature.SERIALIZE_NULLS).toJson(document, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
