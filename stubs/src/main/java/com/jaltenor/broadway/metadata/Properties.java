// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.metadata;

import java.util.LinkedHashMap;
import java.util.stream.Collectors;

/**
 * The fields of an object schema, by name, in declaration order.
 */
public class Properties extends LinkedHashMap<String, Schema> {

    @Override
    public String toString() {
        return entrySet().stream().map(e -> "\"" + e.getKey() + "\":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
