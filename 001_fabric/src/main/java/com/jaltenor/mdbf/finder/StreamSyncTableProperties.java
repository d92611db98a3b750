package com.jaltenor.mdbf.finder;

/**
 * The stream-sync table configuration of the deployed LUs.
 */
public class StreamSyncTableProperties {
    private static final StreamSyncTableProperties INSTANCE = new StreamSyncTableProperties();

    private StreamSyncTableProperties() {
    }

    public static StreamSyncTableProperties getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the tables of that LU.
     */
    public void removeLu(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
