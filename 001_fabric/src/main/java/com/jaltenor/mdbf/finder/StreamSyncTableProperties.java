package com.jaltenor.mdbf.finder;

import com.jaltenor.cdbms.config.TableProperties;

/**
 * The stream-sync table configuration of the deployed LUs: the finder table configuration
 * ({@link TableProperties}) of each LU.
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
        TableProperties.getInstance().removeLu(luName);
    }
}
