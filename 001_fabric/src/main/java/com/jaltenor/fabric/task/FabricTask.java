package com.jaltenor.fabric.task;

import com.jaltenor.fabric.task.execution.FabricTaskExecution;
import com.jaltenor.fabric.task.management.FabricTaskServices;
import com.jaltenor.fabric.task.thread.FabricThread;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A unit of work the server tracks: commands, syncs, flows, triggers and their sub-tasks. A task is
 * built on the thread that runs it, sits on that thread's stack until closed, can be listed and
 * aborted by id (ps, kill), and tells its abort listeners when it is aborted.
 */
public class FabricTask implements AutoCloseable {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Manager MANAGER = new Manager();

    private final FabricTaskExecution execution;

    private FabricTask(FabricTaskExecution execution) {
        this.execution = execution;
    }

    /**
     * The kinds of task.
     */
    public enum Type {
        COMMAND,
        SYNC,
        SYNC_POPULATION,
        PARALLEL_GET,
        TRIGGER,
        FABRIC_ACTOR,
        BROADWAY_FLOW
    }

    /**
     * The task running on the calling thread; throws IllegalStateException when none runs.
     */
    public static FabricTask current() {
        FabricTaskExecution execution = FabricThread.current().peek();
        if (execution == null) {
            throw new IllegalStateException("No task runs on this thread");
        }
        return new FabricTask(execution);
    }

    /**
     * A builder of a task under the task running on the calling thread, or of a root task.
     */
    public static Builder builder() {
        return new Builder(FabricThread.current().peek());
    }

    public static Manager manager() {
        return MANAGER;
    }

    /**
     * A builder of a sub-task of this task, which may be built on another thread.
     */
    public Builder child() {
        return new Builder(execution);
    }

    public long id() {
        return execution.id();
    }

    public Map<String, Object> state() {
        return execution.state();
    }

    public boolean isAborted() {
        return execution.isAborted();
    }

    /**
     * Calls the listener, with the force flag, when the task is aborted; closing the result
     * removes it.
     */
    public AutoCloseable onAbort(Consumer<Boolean> listener) {
        return execution.onAbort(listener);
    }

    /**
     * Aborts the task after the given seconds unless the result is closed first; 0 or less means
     * no limit.
     */
    public AutoCloseable timeout(int seconds) {
        if (seconds <= 0) {
            return () -> {
            };
        }
        ScheduledFuture<?> future = FabricTaskServices.schedule(execution::timeout, seconds);
        return () -> future.cancel(false);
    }

    /**
     * True when the task was aborted by its time limit.
     */
    public boolean isTimeout() {
        return execution.isTimeout();
    }

    @Override
    public void close() {
        execution.close();
    }

    /**
     * Builds a task on the calling thread.
     */
    public static class Builder {
        private final FabricTaskExecution parent;
        private Type type;
        private String description;
        private Consumer<Boolean> abortListener;

        private Builder(FabricTaskExecution parent) {
            this.parent = parent;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * A listener called, with the force flag, when the task is aborted.
         */
        public Builder onAbort(Consumer<Boolean> abortListener) {
            this.abortListener = abortListener;
            return this;
        }

        /**
         * Starts the task on the calling thread. A sub-task of an aborted task starts aborted.
         */
        public FabricTask build() {
            long id = IDS.incrementAndGet();
            FabricThread thread = FabricThread.current();
            FabricTaskExecution execution = new FabricTaskExecution(id, parent == null ? id : parent.id(), thread, type, description);
            if (abortListener != null) {
                execution.onAbort(abortListener);
            }
            MANAGER.executions.put(id, execution);
            thread.push(execution);
            if (parent != null && parent.isAborted()) {
                execution.abort(false);
            }
            return new FabricTask(execution);
        }
    }

    /**
     * The running tasks by id.
     */
    public static class Manager {
        private final Map<Long, FabricTaskExecution> executions = new ConcurrentHashMap<>();

        private Manager() {
        }

        public Stream<FabricTaskExecution> stream() {
            return executions.values().stream();
        }

        public Optional<FabricTaskExecution> get(long id) {
            return Optional.ofNullable(executions.get(id));
        }

        /**
         * Aborts the running task and its sub-tasks; false when no task has that id.
         */
        public boolean abort(long id) {
            FabricTaskExecution execution = executions.get(id);
            if (execution == null) {
                return false;
            }
            execution.abort(false);
            return true;
        }

        /**
         * Forgets a closed task.
         */
        public void remove(long id) {
            executions.remove(id);
        }
    }
}
