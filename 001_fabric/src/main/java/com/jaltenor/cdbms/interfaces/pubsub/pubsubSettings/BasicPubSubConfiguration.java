package com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings;

/**
 * Names of the pub/sub properties every broker type has.
 */
public enum BasicPubSubConfiguration {
    /** the broker type */
    TYPE,
    /** replication factor of a new topic */
    TOPIC_REPLICATION_FACTOR,
    /** retention time of a new topic, in milliseconds */
    RETENTION_MS;

    public String getName() {
        return name();
    }
}
