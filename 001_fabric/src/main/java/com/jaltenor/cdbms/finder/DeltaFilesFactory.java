package com.jaltenor.cdbms.finder;

/**
 * The files delta updates are spooled to before they are written.
 */
public class DeltaFilesFactory {
    private static final DeltaFilesFactory INSTANCE = new DeltaFilesFactory();

    private DeltaFilesFactory() {
    }

    public static DeltaFilesFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Flushes and closes the open delta files.
     */
    public void shutdown() {
        throw new UnsupportedOperationException("gap");
    }
}
