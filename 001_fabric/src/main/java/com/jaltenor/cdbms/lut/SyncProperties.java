package com.jaltenor.cdbms.lut;

/**
 * The sync settings of an LU, a table or a population: when to sync, how to delete old rows, the
 * timeout.
 */
public class SyncProperties {

    public SyncMethod syncMethod;
    public DeleteMethod deleteMethod;
    public boolean truncateBeforeSync;
    /** Seconds, or null for none. */
    public Integer syncTimeout;
    /** For {@link SyncMethod#TimeInterval}: the seconds between two syncs of a population, or null (every sync). */
    public Integer syncInterval;
    /** For {@link SyncMethod#DecisionFunction}: the LU function that answers whether to sync. */
    public String decisionFunction;

    public Integer getSyncTimeout() {
        return syncTimeout;
    }

    public SyncMethod getSyncMethod() {
        return syncMethod;
    }

    public boolean getTruncateBeforeSync() {
        return truncateBeforeSync;
    }

    /** Whether rows not written by this sync are deleted after it. */
    public boolean deleteNonUpdated() {
        return deleteMethod == DeleteMethod.NonUpdated;
    }

    /** When a population syncs. */
    public enum SyncMethod {
        DecisionFunction, TimeInterval
    }

    /** Which rows are deleted before a table syncs. */
    public enum DeleteMethod {
        All, NonUpdated
    }
}
