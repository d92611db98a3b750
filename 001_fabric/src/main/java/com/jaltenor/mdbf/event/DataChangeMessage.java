package com.jaltenor.mdbf.event;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data change as a JSON message, as queued for the micro-DB finder; its fields are kept as parsed.
 */
public class DataChangeMessage {
    private static final Gson GSON = new Gson();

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

    public String toJson() {
        return GSON.toJson(fields);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
