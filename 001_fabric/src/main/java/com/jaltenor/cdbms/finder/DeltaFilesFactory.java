package com.jaltenor.cdbms.finder;

import com.jaltenor.loader.Loader;

/**
 * The files delta updates are spooled to before they are written. Here the delta and the finder rows are
 * written to the system DB through the finder loader, so its queue is what is left to flush.
 */
public class DeltaFilesFactory {
    private static final DeltaFilesFactory INSTANCE = new DeltaFilesFactory();

    private DeltaFilesFactory() {
    }

    public static DeltaFilesFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Flushes what is queued: waits for the finder loads not yet written.
     */
    public void shutdown() {
        Loader.drain();
    }
}
