package com.jaltenor.mdbf.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data change as a JSON message, as queued for the micro-DB finder; its fields are kept as parsed.
 */
public class DataChangeMessage {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create();

    private final Map<String, Object> fields;

    private DataChangeMessage(Map<String, Object> fields) {
        this.fields = fields;
    }

    /**
     * Parses the message; malformed JSON throws.
     */
    public static DataChangeMessage fromJson(String json) {
        Map<String, Object> fields = GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
        return new DataChangeMessage(fields == null ? new LinkedHashMap<>() : fields);
    }

    /**
     * A message of the given fields (copied).
     */
    public static DataChangeMessage of(Map<String, Object> fields) {
        return new DataChangeMessage(new LinkedHashMap<>(fields));
    }

    /**
     * The value of a field, as parsed (whole numbers are Longs, others Doubles), or null.
     */
    public Object get(String field) {
        return fields.get(field);
    }

    public String toJson() {
        return GSON.toJson(fields);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
