package com.jaltenor.loader;

/**
 * The outcome of a loader's run.
 */
public class LoaderResult {
    private final boolean passed;

    public LoaderResult(boolean passed) {
        this.passed = passed;
    }

    public boolean passed() {
        return passed;
    }
}
