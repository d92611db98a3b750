package com.jaltenor.mdbf.api;

import com.jaltenor.mdbf.event.DataChangeEvent;

/**
 * Entry points of stream sync (syncing micro-DBs from a change stream).
 */
public final class StreamSyncAPI {

    private StreamSyncAPI() {
    }

    /**
     * Parses a change message of the stream into an event.
     */
    public static DataChangeEvent getEvent(String json) {
        throw new UnsupportedOperationException("gap");
    }
}
