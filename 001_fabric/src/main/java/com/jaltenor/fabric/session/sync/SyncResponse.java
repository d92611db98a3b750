/*
 * Outcome of a sync, giving display text and flags that tell whether data was synced, whether the
 * instance is deleted, or whether a delta was skipped.
 */
package com.jaltenor.fabric.session.sync;

public enum SyncResponse {

    ADD("Added", true),
    UPDATE("Updated", true),
    SKIP("Unchanged", true),
    FAILED("Failed", false),
    /**
     * Both deletion outcomes set deleteInstance, are not counted as synced, and have two %s
     * placeholders for the caller to fill in.
     */
    DELETE_INSTANCE("Instance %s.%s was not found in the source system and was deleted from Fabric", true, false, false),
    INSTANCE_REJECTED("Instance %s.%s was rejected and was deleted from Fabric", true, false, false),
    /**
     * DELTA_SKIP is the only value with deltaSkip set; neither delta value counts as synced.
     */
    DELTA_SKIP("Unchanged", false, false, true),
    DELTA_DUMMY_SYNC("Unchanged", false, false, false),
    ;
    private final String text;

    private final boolean deleteInstance;

    private final boolean deltaSkip;

    private final boolean synced;

    /**
     * Short form for plain outcomes: never deleteInstance or deltaSkip, so only FAILED among these
     * is unsynced.
     */
    private SyncResponse(String text, boolean synced) {
        this(text, false, synced, false);
    }

    private SyncResponse(String text, boolean deleteInstance, boolean synced, boolean deltaSkip) {
        this.text = text;
        this.deleteInstance = deleteInstance;
        this.synced = synced;
        this.deltaSkip = deltaSkip;
    }

    public boolean synced() {
        return synced;
    }

    public boolean deleteInstance() {
        return deleteInstance;
    }

    public boolean isDeltaSkip() {
        return deltaSkip;
    }

    public String text() {
        return text;
    }
}
