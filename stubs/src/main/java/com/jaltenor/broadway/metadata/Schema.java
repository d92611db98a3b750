// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.metadata;

/**
 * The schema of a port value: its type, the properties of an object, or the items of an array.
 */
public class Schema {
    private final Type type;
    private final Properties properties;
    private final Schema items;

    public Schema(Type type, Properties properties, Schema items) {
        this.type = type;
        this.properties = properties;
        this.items = items;
    }

    public Type type() {
        return type;
    }

    /**
     * The fields of an object schema; null for other types.
     */
    public Properties properties() {
        return properties;
    }

    /**
     * The element schema of an array schema; null for other types.
     */
    public Schema items() {
        return items;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{\"type\":\"").append(type == null ? Type.any : type).append('"');
        if (properties != null) sb.append(",\"properties\":").append(properties);
        if (items != null) sb.append(",\"items\":").append(items);
        return sb.append('}').toString();
    }

    /**
     * The value types of a schema.
     */
    public enum Type {
        any, string, integer, real, bool, date, blob, array, object
    }
}
