package com.jaltenor.cdbms.sync;

import com.jaltenor.fabric.common.Util;

/**
 * Whether an attach syncs only the tables the session's statements read (sync on demand).
 */
public enum SyncOnDemandMode {
    FALSE, TRUE;

    /**
     * The mode of that name, ignoring case and surrounding blanks.
     */
    public static SyncOnDemandMode parse(String mode) {
        return Util.parseEnum(SyncOnDemandMode.class, mode == null ? null : mode.trim().toUpperCase());
    }
}
