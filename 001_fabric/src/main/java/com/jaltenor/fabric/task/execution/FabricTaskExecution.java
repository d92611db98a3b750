package com.jaltenor.fabric.task.execution;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.task.FabricTask;
import com.jaltenor.fabric.task.thread.FabricThread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * One running task: its id, its parent's id (its own id for a root task), the thread it runs on,
 * type, description, start time, free state and abort listeners. Closing it ends the task.
 */
public class FabricTaskExecution implements AutoCloseable {
    private static final Log log = Log.a(FabricTaskExecution.class);

    private final long id;
    private final long parent;
    private final FabricThread thread;
    private final FabricTask.Type type;
    private final String description;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, Object> state = new ConcurrentHashMap<>();
    private final List<Consumer<Boolean>> abortListeners = new CopyOnWriteArrayList<>();
    private volatile boolean aborted;
    private volatile boolean timedOut;
    private volatile boolean closed;

    public FabricTaskExecution(long id, long parent, FabricThread thread, FabricTask.Type type, String description) {
        this.id = id;
        this.parent = parent;
        this.thread = thread;
        this.type = type;
        this.description = description;
    }

    public long id() {
        return id;
    }

    public long parent() {
        return parent;
    }

    public FabricThread thread() {
        return thread;
    }

    public FabricTask.Type type() {
        return type;
    }

    public String description() {
        return description;
    }

    /**
     * Milliseconds since the task started.
     */
    public long duration() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * The running tasks whose parent is this one.
     */
    public Stream<FabricTaskExecution> children() {
        return FabricTask.manager().stream().filter(e -> e.parent == id && e.id != id);
    }

    /**
     * Free state of the task, e.g. "latelyClose".
     */
    public Map<String, Object> state() {
        return state;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isTimeout() {
        return timedOut;
    }

    /**
     * Calls the listener with the force flag when the task is aborted; closing the result removes
     * the listener.
     */
    public AutoCloseable onAbort(Consumer<Boolean> listener) {
        abortListeners.add(listener);
        return () -> abortListeners.remove(listener);
    }

    /**
     * Marks the task and its running children aborted and calls the abort listeners. A second
     * abort calls them again.
     */
    public void abort(boolean force) {
        aborted = true;
        for (Consumer<Boolean> listener : abortListeners) {
            try {
                listener.accept(force);
            } catch (Exception e) {
                log.warn("Abort listener of task " + id + " failed", e);
            }
        }
        children().forEach(c -> c.abort(force));
    }

    /**
     * Aborts the task because its time limit passed.
     */
    public void timeout() {
        timedOut = true;
        abort(false);
    }

    /**
     * Ends the task: it leaves its thread's stack and the running tasks. Closing twice is a no-op.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        thread.remove(this);
        FabricTask.manager().remove(id);
    }
}
