package com.jaltenor.cdbms.commonArea.jobs;

import com.jaltenor.cdbms.commonArea.RefSyncSessionState;

/**
 * Starts and stops the COMMONAREA_TABLE_SYNC jobs of the common tables.
 */
public class SyncCommonTableJobStarter {
    private SyncCommonTableJobStarter() {
    }

    /**
     * Restarts the sync job of one table.
     */
    public static void restartSyncCommonTableJobs(String table) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Restarts the sync jobs of every common table; a non-null state forces a sync to its times.
     */
    public static void restartSyncCommonTablesJobs(RefSyncSessionState sessionState) {
        throw new UnsupportedOperationException("gap");
    }

    public static void stopSyncCommonTablesJobs() {
        throw new UnsupportedOperationException("gap");
    }
}
