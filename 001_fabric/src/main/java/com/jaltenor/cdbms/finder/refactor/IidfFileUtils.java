package com.jaltenor.cdbms.finder.refactor;

/**
 * Keeps the finder configuration files of an LU during a deploy: saved before, restored on failure, deleted
 * on success.
 */
public final class IidfFileUtils {

    private IidfFileUtils() {
    }

    public static void saveOldFiles(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public static void revertOldFiles(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public static void deleteOldFiles(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
