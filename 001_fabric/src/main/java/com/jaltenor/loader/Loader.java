package com.jaltenor.loader;

/**
 * Loads rows into the finder cache tables in the background.
 */
public class Loader {

    /**
     * Waits until every queued load is done.
     */
    public LoaderResult join() {
        throw new UnsupportedOperationException("gap");
    }
}
