package com.jaltenor.mdbf.kafka;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Map;

/**
 * A change record in the JSON format of a replication (GoldenGate-style) Kafka topic: {@code table}
 * ({@code SCHEMA.TABLE}), {@code op_type} (I, U, D), {@code op_ts} and {@code current_ts} (UTC
 * {@code yyyy-MM-dd HH:mm:ss[.ffffff]}, with a space or a T, or epoch milliseconds), {@code pos}, and the
 * column maps {@code before} and {@code after}.
 */
public class GGEvent {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final DateTimeFormatter TS = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd")
            .optionalStart().appendLiteral(' ').optionalEnd().optionalStart().appendLiteral('T').optionalEnd()
            .appendPattern("HH:mm:ss").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    private final Map<String, Object> fields;

    private GGEvent(Map<String, Object> fields) {
        this.fields = fields;
    }

    /**
     * Parses one change record; a record without a table or operation throws.
     */
    public static GGEvent getEvent(String json) {
        Map<String, Object> fields = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        if (fields == null || fields.get("table") == null || fields.get("op_type") == null) {
            throw new IllegalArgumentException("Not a replication change record: " + json);
        }
        return new GGEvent(fields);
    }

    /** The schema part of the table name, or null when it has none. */
    public String getSchema() {
        String table = (String) fields.get("table");
        int dot = table.lastIndexOf('.');
        return dot < 0 ? null : table.substring(0, dot);
    }

    public String getTableName() {
        String table = (String) fields.get("table");
        return table.substring(table.lastIndexOf('.') + 1);
    }

    public String getOpType() {
        return (String) fields.get("op_type");
    }

    public Date getOpTs() {
        return date(fields.get("op_ts"));
    }

    public Date getCurrentTs() {
        return date(fields.get("current_ts"));
    }

    public String getPos() {
        Object pos = fields.get("pos");
        return pos == null ? null : String.valueOf(pos);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getBefore() {
        return (Map<String, Object>) fields.get("before");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getAfter() {
        return (Map<String, Object>) fields.get("after");
    }

    static Date date(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return new Date(n.longValue());
        }
        return Date.from(LocalDateTime.parse(value.toString().trim(), TS).toInstant(ZoneOffset.UTC));
    }
}
