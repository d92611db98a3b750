package com.jaltenor.mdbf.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.jaltenor.mdbf.event.DataChangeEvent;
import com.jaltenor.mdbf.kafka.GGEvent;

import java.util.Date;
import java.util.Map;

/**
 * Entry points of stream sync (syncing micro-DBs from a change stream).
 */
public final class StreamSyncAPI {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private StreamSyncAPI() {
    }

    /**
     * Parses a change message of the stream into an event: a replication record ({@link GGEvent}, with
     * op_type), or the stream's own form {@code {"schema", "table", "operation", "op_ts", "curr_ts" (epoch
     * milliseconds), "pos", "before", "after"}}.
     */
    @SuppressWarnings("unchecked")
    public static DataChangeEvent getEvent(String json) {
        Map<String, Object> m = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        if (m == null) {
            throw new IllegalArgumentException("Empty change message");
        }
        if (m.containsKey("op_type")) {
            return new DataChangeEvent(GGEvent.getEvent(json));
        }
        if (m.get("table") == null || m.get("operation") == null) {
            throw new IllegalArgumentException("A change message needs a table and an operation: " + json);
        }
        return new DataChangeEvent((String) m.get("schema"), (String) m.get("table"), (String) m.get("operation"),
                date(m.get("op_ts")), date(m.get("curr_ts")), m.get("pos") == null ? null : String.valueOf(m.get("pos")),
                (Map<String, Object>) m.get("before"), (Map<String, Object>) m.get("after"));
    }

    private static Date date(Object v) {
        return v instanceof Number n ? new Date(n.longValue()) : null;
    }
}
