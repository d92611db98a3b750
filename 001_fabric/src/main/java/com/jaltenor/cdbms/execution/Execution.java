package com.jaltenor.cdbms.execution;

import com.jaltenor.fabric.task.FabricTask;

/**
 * One unit of user-visible work (a sync, a flow, a user function) run as a Fabric task. Subclasses
 * give the work ({@link #process}) and its description; the execution owns a context that tracks
 * the task, its steps and the services the work asks for.
 *
 * @param <I> the input of the execution
 * @param <O> the result of the execution
 */
public abstract class Execution<I extends ExecutionInput, O> implements AutoCloseable {

    private ExecutionContext context;

    /**
     * Creates the context, starts the task and runs {@link #process}; a failure closes this
     * execution before it is rethrown, otherwise the caller closes it.
     */
    public O execute(I input) throws Exception {
        try {
            setContext(newContext(input));
            context().start(description(input));
            return process(input);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    protected abstract O process(I input) throws Exception;

    protected abstract String description(I input);

    /** The kind of task the execution runs as; a plain execution runs as a command. */
    protected FabricTask.Type taskType() {
        return FabricTask.Type.COMMAND;
    }

    protected ExecutionContext newContext(I input) {
        return new ExecutionContext(input, this::factory, taskType());
    }

    protected void setContext(ExecutionContext context) {
        this.context = context;
    }

    public ExecutionContext context() {
        return context;
    }

    /** Creates the service of the given kind for this execution; subclasses add their own. */
    public ExecutionService factory(ExecutionService.Service service) {
        throw new IllegalArgumentException(String.format("%s offers no %s service", getClass().getSimpleName(), service));
    }

    @Override
    public void close() {
        if (context != null) {
            context.close();
        }
    }
}
