/*
 * Runs a profiler statement: the ACTION "start" opens a new profiling session and registers it in
 * ProfilersHolder, while any other action, including a missing one, captures a CPU or memory
 * snapshot of the registered session. Start reads the optional TYPE and DURATION parameters,
 * defaulting to sampling and 60. The snapshot path reads the optional STOP and TYPE parameters,
 * defaulting to true and CPU. It needs an earlier start whose profiler is not closed, and returns
 * the snapshot's file name as a one-row result.
 */
package com.jaltenor.fabric.session.command.profiler;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.profiler.Profiler;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

/**
 * Starts a profiling session, or captures a CPU or memory snapshot of the
 * current one.
 */
public class ProfilerCommand extends SimpleFabricCommand<CommandDefinition.PROFILER> {

    /***
     * Type of the profile session
     */
    private enum ProfilingTypes {
        SAMPLING,
        TRACING,
        CALL_COUNTING
    }

    /***
     * Type of the profile snapshot
     */
    private enum SnapshotTypes {
        CPU,
        MEMORY
    }

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.PROFILER> sp) throws Exception {
        String action = sp.first().string(CommandDefinition.PROFILER.ACTION);

        // The lookup comes before the branch because only the snapshot path uses it; the start
        // path replaces it with the newly registered profiler.
        Profiler profiler = ProfilersHolder.instance().current();
        if("start".equalsIgnoreCase(action)) {
            ProfilingTypes pt = ProfilingTypes.SAMPLING;
            long duration = 60;
            if (sp.first().contains(CommandDefinition.PROFILER.TYPE)) {
                // The name is upper-cased before valueOf, so "tracing" selects TRACING and
                // "call_counting" selects CALL_COUNTING; any other name makes valueOf throw
                // IllegalArgumentException.
                pt = ProfilingTypes.valueOf(sp.first().string(CommandDefinition.PROFILER.TYPE).toUpperCase());
            }

            if (sp.first().contains(CommandDefinition.PROFILER.DURATION)) {
                duration = sp.first().integer(CommandDefinition.PROFILER.DURATION);
            }

            // Profiler.profile() runs before add checks the holder; if a profiler that is not
            // closed is already current, add throws and no start method is called.
            profiler = ProfilersHolder.instance().add(Profiler.profile());

            switch (pt) {
                case SAMPLING:
                    profiler.startSampling(duration);
                    break;
                case TRACING:
                    profiler.startTracing(duration);
                    break;
                case CALL_COUNTING:
                    profiler.startCallCounting(duration);
                    break;
            }

            return FabricResult.ONE_ROW_AFFECTED;
        }

        // Every action other than "start" reaches this check; a missing or closed profiler skips
        // to the exception at the end.
        if(profiler != null && !profiler.isClosed()) {
            SnapshotTypes st = SnapshotTypes.CPU;
            boolean stop = true;

            if (sp.first().contains(CommandDefinition.PROFILER.STOP)) {
                stop = sp.first().bool(CommandDefinition.PROFILER.STOP);
            }

            if (sp.first().contains(CommandDefinition.PROFILER.TYPE)) {
                // TYPE is read again here but must name a snapshot type, "cpu" or "memory"; a
                // profiling type such as "sampling" makes valueOf throw.
                st = SnapshotTypes.valueOf(sp.first().string(CommandDefinition.PROFILER.TYPE).toUpperCase());
            }

            switch (st) {
                case CPU:
                    return result(profiler.capturePerformanceSnapshot(stop));
                case MEMORY:
                    return result(profiler.captureMemorySnapshot(stop));
                default:
                    throw new IllegalArgumentException("Unknown snapshot type");
            }
        }

        throw new IllegalArgumentException("Profiler has stopped or isn't yet started");
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.singleton(PermissionActions.ALL);
    }

    /**
     * Builds one column named "Snapshot" of type String holding a single row with the given file
     * name; each iterator() call builds a new singleton list, so the result can be iterated more
     * than once.
     */
    private FabricResult result(String file) {
        return FabricResult.simple(new String[]{"Snapshot"}, new Type[]{String.class},
                () -> Collections.<Object[]> singletonList(new Object[]{file}).iterator());
    }
}
