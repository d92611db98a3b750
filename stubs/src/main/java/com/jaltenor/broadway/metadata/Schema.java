// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.metadata;

import com.jaltenor.fabric.common.ParamConvertor;

import java.util.Map;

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

    /**
     * Reads a schema from a definition: a type name ("string"), or {"type", "properties": {name:
     * schema}, "items": schema}; null is the schema of any value.
     */
    public static Schema parse(Object o) {
        if (o == null) return new Schema(Type.any, null, null);
        if (!(o instanceof Map<?, ?> m)) return new Schema(Type.valueOf(ParamConvertor.toString(o)), null, null);
        Properties properties = null;
        if (m.get("properties") instanceof Map<?, ?> p) {
            properties = new Properties();
            for (Map.Entry<?, ?> e : p.entrySet()) properties.put(ParamConvertor.toString(e.getKey()), parse(e.getValue()));
        }
        Type type = m.get("type") == null ? (properties != null ? Type.object : Type.any) : Type.valueOf(ParamConvertor.toString(m.get("type")));
        return new Schema(type, properties, m.containsKey("items") ? parse(m.get("items")) : null);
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
