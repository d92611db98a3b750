package com.jaltenor.mdbf.kafka;

/**
 * A change record in the JSON format of a replication (GoldenGate-style) Kafka topic.
 */
public class GGEvent {

    /**
     * Parses one change record.
     */
    public static GGEvent getEvent(String json) {
        throw new UnsupportedOperationException("gap");
    }
}
