/*
 * Keeps at most one profiler, under the key "current", in a single process-wide instance that
 * ProfilerCommand uses to register sessions and look up snapshot targets. Registration is
 * synchronized and purges closed profilers first.
 */
package com.jaltenor.fabric.session.command.profiler;

import com.jaltenor.profiler.Profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* package */final class ProfilersHolder {

    private static final ProfilersHolder instance = new ProfilersHolder();

    private final Map<String, Profiler> profilers;


    private ProfilersHolder() {
        this.profilers = new ConcurrentHashMap<>();
    }

    public static ProfilersHolder instance() {
        return instance;
    }

    public synchronized Profiler add(Profiler profiler) {
        cleanClosed();
        Profiler p = profilers.get("current");
        if(p != null && !p.isClosed()) {
            throw new IllegalArgumentException("Profiler has started already. Use 'help k2profiler' on how to capture a snapshot");
        }
        profilers.put("current", profiler);
        return profiler;
    }

    private void cleanClosed() {
        // Since only the "current" key is ever stored, this removes the current profiler once it
        // is closed, after which current() returns null.
        profilers.values().removeIf(Profiler::isClosed);
    }

    public Profiler current() {
        return profilers.get("current");
    }
}
