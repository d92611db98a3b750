package com.jaltenor.cdbms.sync;

import com.jaltenor.fabric.common.Util;

/**
 * How an instance is synced from its sources when it is attached: only if needed, always, never, or by
 * applying pending deltas.
 */
public enum SyncMode {
    ON, FORCE, OFF, DELTA;

    /**
     * The mode of that name, ignoring case and surrounding blanks.
     */
    public static SyncMode parse(String mode) {
        return Util.parseEnum(SyncMode.class, mode == null ? null : mode.trim().toUpperCase());
    }
}
