/*
 * Runs a Broadway flow as a Fabric execution task and returns the flow's result fields as
 * key/value rows. execute installs a fresh Context, starts it with an lu/flow description, then
 * calls process. process runs the flow with the input data and execution context and turns the
 * resulting Data fields into two-element arrays. When a recovery id was given, process deletes the
 * stored recovery point once the flow finishes or fails, except on a debug abort. The Context
 * links aborting and closing the task to the flow itself.
 */
package com.jaltenor.fabric.session.broadway.execution;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.AbortException;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionContext;
import com.jaltenor.cdbms.execution.ExecutionInput;
import com.jaltenor.cdbms.execution.ExecutionService;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.broadway.flow.FlowRecovery;
import com.jaltenor.fabric.task.FabricTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class BroadwayExecution extends Execution<BroadwayExecution.Input, List<Object[]>> {

    @Override
    protected ExecutionContext newContext(Input input) {
        // The factory lambda hands service creation to the inherited factory; the task type comes
        // from taskType, which subclasses may override.
        return new Context(input, service -> factory(service), taskType());
    }

    @Override
    public List<Object[]> execute(Input input) throws Exception {
        try {
            setContext(newContext(input));
            context().start(description(input));
            return process(input);
        } catch (Exception e) {
            // If setContext, start or process fails, this execution is closed before the exception
            // propagates, so a failed run is not left open.
            Util.safeClose(this);
            throw e;
        }
    }

    @Override
    protected List<Object[]> process(Input input) throws Exception {
        // Set only when the flow throws a debug AbortException; the finally block uses it to
        // decide whether the recovery point survives.
        boolean debugAbort = false;
        try {
            Broadway.Flow flow = input.flow;
            Data result = flow.act(input.data, input.executionContext);
            List<Object[]> list = new ArrayList<>();
            // Each field becomes a row {key, value}, in the iteration order of fields(); for
            // example, fields a=1 and b=2 give the rows [a, 1] and [b, 2].
            result.fields().forEach((key, value) -> list.add(new Object[]{key, value}));
            return list;
        } catch (AbortException e) {
            debugAbort = e.isDebug();
            throw e;
        } finally {
            // a debug abort keeps the recovery point
            if (!Util.isEmpty(input.recoveryId) && !debugAbort) {
                // The point is deleted on success and on any non-debug exception, so a later build
                // with the same id finds no stored point.
                FlowRecovery.clean(input.recoveryId);
            }
        }
    }

    @Override
    protected String description(Input input) {
        return String.format("lu: %s, flow: %s", input.luType().luName, input.flow.getFlowName());
    }

    /**
     * Passed into the Context by newContext; overriding it changes the task type of the execution.
     */
    protected FabricTask.Type taskType() {
        return FabricTask.Type.BROADWAY_FLOW;
    }

    /**
     * Holds everything process needs; recoveryId may be null or empty when no recovery point is
     * kept.
     */
    static public class Input extends ExecutionInput {
        final Data data;
        final Broadway.Flow flow;
        final Broadway.Flow.ExecutionContext executionContext;
        final String recoveryId;

        public Input(Session session, LUType luType, Data data, Broadway.Flow flow, Broadway.Flow.ExecutionContext executionContext, String recoveryId) {
            super(session, luType);
            this.data = data;
            this.flow = flow;
            this.executionContext = executionContext;
            this.recoveryId = recoveryId;
        }
    }

    /**
     * Keeps the Input so that abort and close reach the running flow as well as the base context.
     */
    private static class Context extends ExecutionContext {
        Input input;

        public Context(Input input, Function<ExecutionService.Service, ExecutionService> factory, FabricTask.Type type) {
            super(input, factory, type);
            this.input = input;
        }

        @Override
        synchronized public void abort(boolean force) {
            // The base abort runs inside safeExecution before the flow abort, so the flow is still
            // asked to abort after the base abort has run.
            Util.safeExecution(() -> super.abort(force));
            Util.rte(() -> input.flow.abort(force));
        }

        @Override
        public void close() {
            // The flow is closed before the base context.
            Util.safeClose(input.flow);
            super.close();
        }
    }
}
