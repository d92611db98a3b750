package com.jaltenor.cdbms.execution;

import com.jaltenor.fabric.task.FabricTask;

import java.util.function.Function;

/**
 * The running state of one {@link Execution}: its input, its task, the steps it reports and the
 * services it created.
 */
public class ExecutionContext implements AutoCloseable {

    private final ExecutionInput input;
    private final Function<ExecutionService.Service, ExecutionService> factory;
    private final FabricTask.Type type;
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
    public <T extends ExecutionService> T getService(ExecutionService.Service service) {
        throw new UnsupportedOperationException("gap");
    }

    /** Starts the task, or a step inside it, with the given description. */
    public void start(String description) {
        throw new UnsupportedOperationException("gap");
    }

    /** Ends the current step. */
    public void end() {
        throw new UnsupportedOperationException("gap");
    }

    public void abort(boolean force) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isAborted() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
