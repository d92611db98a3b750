package com.jaltenor.cdbms.execution;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.task.FabricTask;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The running state of one {@link Execution}: its input, its task, the steps it reports and the
 * services it created.
 */
public class ExecutionContext implements AutoCloseable {

    private final ExecutionInput input;
    private final Function<ExecutionService.Service, ExecutionService> factory;
    private final FabricTask.Type type;
    private final Deque<FabricTask> steps = new ArrayDeque<>();
    private final Map<ExecutionService.Service, ExecutionService> services = new EnumMap<>(ExecutionService.Service.class);
    private FabricTask task;

    public ExecutionContext(ExecutionInput input, Function<ExecutionService.Service, ExecutionService> factory, FabricTask.Type type) {
        this.input = input;
        this.factory = factory;
        this.type = type;
    }

    /** The input of the execution, typed as the caller expects. */
    @SuppressWarnings("unchecked")
    public <T extends ExecutionInput> T input() {
        return (T) input;
    }

    public FabricTask task() {
        return task;
    }

    /** The service of the given kind, created once through the execution's factory. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends ExecutionService> T getService(ExecutionService.Service service) {
        return (T) services.computeIfAbsent(service, factory);
    }

    /**
     * Starts the task, or a step inside it, with the given description. The task (built under the
     * task of the calling thread) aborts this context when it is aborted, e.g. by KILL.
     */
    public synchronized void start(String description) {
        FabricTask.Builder builder = task == null ? FabricTask.builder() : steps.peek().child();
        FabricTask started = builder.type(type).description(description).onAbort(this::abort).build();
        if (task == null) {
            task = started;
        }
        steps.push(started);
    }

    /** Ends the current step; ending the task itself leaves the context without a task. */
    public synchronized void end() {
        FabricTask step = steps.poll();
        if (step != null) {
            step.close();
        }
        if (steps.isEmpty()) {
            task = null;
        }
    }

    /**
     * Aborts the task and its steps; called again by the task's abort listener, which only
     * subclasses act on.
     */
    public void abort(boolean force) {
        FabricTask t = task;
        if (t != null && !t.isAborted()) {
            FabricTask.manager().get(t.id()).ifPresent(e -> e.abort(force));
        }
    }

    public boolean isAborted() {
        FabricTask t = task;
        return t != null && t.isAborted();
    }

    /** Closes the services, then the open steps and the task. */
    @Override
    public synchronized void close() {
        services.values().forEach(Util::safeClose);
        services.clear();
        while (!steps.isEmpty()) {
            end();
        }
    }
}
