// Stand-in for the host profiler agent, written for this repo.
package com.jaltenor.profiler;

/**
 * One profiling session of the running process: started in one mode (sampling, tracing or call
 * counting) for a duration, then captured into a snapshot file.
 */
public class Profiler {

    private Profiler() {
    }

    /**
     * Attaches to the profiler agent and opens a new profiling session.
     */
    public static Profiler profile() {
        throw new UnsupportedOperationException("gap");
    }

    public void startSampling(long duration) {
        throw new UnsupportedOperationException("gap");
    }

    public void startTracing(long duration) {
        throw new UnsupportedOperationException("gap");
    }

    public void startCallCounting(long duration) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Writes a CPU snapshot and returns its file path; stop also ends the session.
     */
    public String capturePerformanceSnapshot(boolean stop) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Writes a memory snapshot and returns its file path; stop also ends the session.
     */
    public String captureMemorySnapshot(boolean stop) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * True once the session has ended (stopped or expired).
     */
    public boolean isClosed() {
        throw new UnsupportedOperationException("gap");
    }
}
