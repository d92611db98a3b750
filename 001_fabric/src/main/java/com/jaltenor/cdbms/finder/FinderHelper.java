package com.jaltenor.cdbms.finder;

/**
 * Hooks of a sync into the instance finder.
 */
public final class FinderHelper {

    private FinderHelper() {
    }

    /**
     * Hands the rows the sync collected for the finder to it; {@code proactive} also records the instance as
     * kept up to date by deltas.
     */
    public static void handleFinderResults(String luName, String iid, boolean proactive) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Cleans up after the sync of the instance, whatever its outcome.
     */
    public static void post(String luName, String iid) {
        throw new UnsupportedOperationException("gap");
    }
}
