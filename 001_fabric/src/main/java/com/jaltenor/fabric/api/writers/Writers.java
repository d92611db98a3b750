package com.jaltenor.fabric.api.writers;

/**
 * Registry of the writers that serialize endpoint results of particular types.
 */
public final class Writers {
    private Writers() {
    }

    /**
     * Adds a result writer.
     */
    public static void register(Object writer) {
        throw new UnsupportedOperationException("gap");
    }
}
