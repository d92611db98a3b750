package com.jaltenor.fabric.common.io.basic.pubsub;

import java.util.Map;

/** Pub/sub property names and their default values */
public enum PubSubDefaults {
    /** id of distribution group */
    GROUP_ID(null),
    /**
     * Topic name; it has no default, so callers must supply one.
     */
    TOPIC(null),
    /** number of partitions to create topic with */
    PARTITIONS("-1"),
    /** timeout for polling */
    POLL_TIMEOUT(1000L),
    /** batch size */
    MAX_POLL_RECORDS(500),
    /** timeout for sending messages */
    SEND_TIMEOUT(1000L),
    /** serializer class */
    SERIALIZER(null),
    /** deserializer class */
    DESERIALIZER(null),
    /** default transaction mode */
    TRANSACTION_MODE(TransactionMode.IGNORE.getName()),
    /** message destinationKey in broker */
    KEY(null),
    /**
     * Queue limit for a new in-memory topic, applied only while the topic has no subscriber.
     */
    IN_MEMORY_QUEUE_MAX_SIZE(2000);

    private Object def;

    PubSubDefaults(Object def) {
        this.def = def;
    }

    public String getName() {
        return name();
    }

    /** @return value if exists or default value */
    public <T> T get(Map<String, Object> args) {
        // A null map gives the default. The cast is unchecked, so a wrongly typed value fails
        // where the caller uses it.
        if (args == null) return (T) def;
        // Looks up the constant name first, then its lower-case form, e.g. POLL_TIMEOUT, then
        // poll_timeout.
        Object value = args.get(getName());
        if (value == null)
            value = args.get(getName().toLowerCase());
        return (T) (value == null ? def : value);
    }
}
