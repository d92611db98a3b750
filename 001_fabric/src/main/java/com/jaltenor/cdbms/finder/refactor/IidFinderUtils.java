package com.jaltenor.cdbms.finder.refactor;

import java.sql.Connection;

/**
 * Finder checks made during a sync.
 */
public final class IidFinderUtils {

    private IidFinderUtils() {
    }

    /**
     * True when the finder marks the attached instance as not yet synced, judged on its root table.
     */
    public static boolean finderFirstSync(Connection connection, String luName, String rootTable) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * False when the instance is black-listed by the finder; {@code enabled} is whether the LU uses the finder.
     */
    public static boolean validateInstance(String luName, boolean enabled, String iid) {
        throw new UnsupportedOperationException("gap");
    }
}
