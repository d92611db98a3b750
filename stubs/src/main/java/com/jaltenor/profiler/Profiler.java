// Stand-in for the host profiler agent, written for this repo: a plain in-process profiler on the
// JDK's own tools (a Flight Recorder recording for the CPU profile, a heap dump for memory), so that
// the PROFILER command runs without the agent.
package com.jaltenor.profiler;

import com.sun.management.HotSpotDiagnosticMXBean;
import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;

/**
 * One profiling session of the running process: started in one mode (sampling, tracing or call
 * counting) for a duration, then captured into a snapshot file. Sampling records with the
 * recorder's "default" settings, tracing and call counting with its more detailed "profile"
 * settings. Snapshots are written under {@code <java.io.tmpdir>/profiler}.
 */
public class Profiler {

    private Recording recording;
    private volatile boolean closed;

    private Profiler() {
    }

    /**
     * Attaches to the profiler agent and opens a new profiling session.
     */
    public static Profiler profile() {
        return new Profiler();
    }

    public void startSampling(long duration) {
        start("default", duration);
    }

    public void startTracing(long duration) {
        start("profile", duration);
    }

    public void startCallCounting(long duration) {
        start("profile", duration);
    }

    /**
     * Writes a CPU snapshot and returns its file path; stop also ends the session.
     */
    public synchronized String capturePerformanceSnapshot(boolean stop) {
        assertOpen();
        Path file = file("cpu", ".jfr");
        try {
            recording.dump(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (stop) {
            close();
        }
        return file.toString();
    }

    /**
     * Writes a memory snapshot and returns its file path; stop also ends the session.
     */
    public synchronized String captureMemorySnapshot(boolean stop) {
        assertOpen();
        Path file = file("memory", ".hprof");
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.toString(), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (stop) {
            close();
        }
        return file.toString();
    }

    /**
     * True once the session has ended (stopped or expired).
     */
    public boolean isClosed() {
        return closed || recording == null || recording.getState() == RecordingState.STOPPED
                || recording.getState() == RecordingState.CLOSED;
    }

    private synchronized void start(String settings, long durationSeconds) {
        if (recording != null) {
            throw new IllegalStateException("The profiling session has started already");
        }
        try {
            recording = new Recording(Configuration.getConfiguration(settings));
        } catch (IOException | ParseException e) {
            throw new IllegalStateException("Cannot read the recorder settings " + settings, e);
        }
        recording.setName("profiler-" + settings);
        recording.setDuration(Duration.ofSeconds(Math.max(1, durationSeconds)));
        recording.start();
    }

    private void assertOpen() {
        if (isClosed()) {
            throw new IllegalStateException("The profiling session has ended");
        }
    }

    private synchronized void close() {
        closed = true;
        recording.close();
    }

    private static Path file(String kind, String extension) {
        try {
            Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "profiler"));
            return dir.resolve(kind + "-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis() + extension);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
