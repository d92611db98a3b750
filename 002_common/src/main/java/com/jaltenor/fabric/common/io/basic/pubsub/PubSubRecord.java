package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;

import java.util.LinkedHashMap;

/**
 * A pub/sub record backed by a LinkedHashMap, which allows adding custom parameters to the record.
 * The payload is kept under "value"; metadata such as key, topic, partition, offset and timestamp
 * is kept under its own entries.
 */
public class PubSubRecord extends LinkedHashMap<String, Object> implements IoMessageSubscriber.Record {
    @Deprecated
    public static final String KEY = "key";
    @Deprecated
    public static final String TOPIC = "topic";
    @Deprecated
    public static final String PARTITION = "partition";
    @Deprecated
    public static final String OFFSET = "offset";
    @Deprecated
    public static final String TIMESTAMP = "timestamp";

    /**
     * Held in a field so value() returns the payload even if the map entry is removed or set to
     * null.
     */
    private final Object value;

    /**
     * The timestamp is stored as a map entry under TIMESTAMP.
     */
    public PubSubRecord(Object value, long timeStamp) {
        this.value = value;
        putIfAbsent("value", value); // for completeness
        put(TIMESTAMP, timeStamp);
    }

    public PubSubRecord(Object value) {
        this(value, Time.now());
    }


    /**
     * Get value/payload
     * @return value/payload
     */
    @Override
    public <T> T value() {
        return (T) value;
    }


    @Override
    public Object put(String key, Object value) {
        // Stops the payload entry from being replaced; put with a null value is still allowed.
        if ("value".equals(key) && value != null) throw new IllegalArgumentException("Cannot change the Record value");
        return super.put(key, value);
    }
}
