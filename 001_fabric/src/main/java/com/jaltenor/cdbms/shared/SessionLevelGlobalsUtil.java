package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.session.FabricSession;

import java.util.List;

/**
 * LU globals overridden on a session with SET: validation, resolution against the cluster-wide
 * values, and the stored effective status.
 */
public final class SessionLevelGlobalsUtil {

    private SessionLevelGlobalsUtil() {
    }

    /**
     * Throws when the global may not be changed on the session.
     */
    public static void validateGlobalChangeOnSet(String key, String lu, FabricSession session) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The session value of a global, or its global value when the session did not set it.
     */
    public static String readFromGlobalOrSessionValue(String key, LUType lu, FabricSession session) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Rows {key, value} of the globals in effect for the session.
     */
    public static List<Object[]> globalStatus(FabricSession session) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The stored form of an effective-globals status with no entries.
     */
    public static String emptySessionGlobalStatus() {
        throw new UnsupportedOperationException("gap");
    }
}
