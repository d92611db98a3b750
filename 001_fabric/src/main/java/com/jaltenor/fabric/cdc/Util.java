package com.jaltenor.fabric.cdc;

/**
 * CDC naming helpers.
 */
public final class Util {
    private Util() {
    }

    /**
     * The cluster-qualified name of a CDC type or LU, used as topic and search schema name.
     */
    public static String encodeName(String name) {
        throw new UnsupportedOperationException("gap");
    }
}
