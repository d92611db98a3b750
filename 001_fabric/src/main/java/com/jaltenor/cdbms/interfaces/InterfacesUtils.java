package com.jaltenor.cdbms.interfaces;

import java.util.Map;

/**
 * Helpers for interfaces defined by command parameters instead of by the project.
 */
public final class InterfacesUtils {

    private InterfacesUtils() {
    }

    /** Whether the parameters define an interface of their own. */
    public static boolean isInterfaceOnTheFly(Map<String, String> params) {
        throw new UnsupportedOperationException("gap");
    }

    /** Builds the interface the parameters define, or null when they define none. */
    public static FabricInterface buildInterfaceOnTheFly(Map<String, String> params) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
