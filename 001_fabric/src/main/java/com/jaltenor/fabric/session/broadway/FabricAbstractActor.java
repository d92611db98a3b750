/*
 * Base for actors that run user logic inside a Fabric execution context. action takes the
 * execution from the context's IO provider. When the input's luType is blank or matches that
 * execution's LU, it registers the execution as the current function context around fabricAction.
 * Otherwise it opens a separate "fabric" session for the requested LU and runs fabricAction inside
 * a fresh Execution. Subclasses override one of the two fabricAction overloads, and params gives
 * them a merged view of the "params" map and the top-level input fields.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionInput;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.VirtualMap;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.task.FabricTask;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FabricAbstractActor implements Actor {

    @Override
    public final void action(Data input, Data output, Context context) throws Exception {
        Execution<? extends ExecutionInput, List<Object[]>> execution;
        // getExecution throws IllegalStateException when the context's IO provider cannot be
        // unwrapped to a FabricIoSessionProvider, and that propagates before either path is
        // chosen.
        execution = getExecution(context);
        if (hasDifferentLuType(execution, input)) {
            // The function context is pushed before and popped in finally, so a failing
            // fabricAction still removes this execution before later FunctionDef calls.
            FunctionDef.functionContextAdd(execution);
            try {
                fabricAction(input, output, context, execution);
            } finally {
                FunctionDef.functionContextRemove();
            }
        } else {
            legacy(input, output, context);
        }
    }


    /**
     * True when the input has no luType, when it names the execution's LU ignoring case, or when
     * reading either side throws. Only a differing, readable name yields false and sends action to
     * legacy.
     */
    private boolean hasDifferentLuType(Execution<? extends ExecutionInput, List<Object[]>> execution, Data input) {
        try {
            String inputLuName = input.string( "luType");
            String luName = execution.context().input().luType().luName;
            return Util.isEmpty(inputLuName) || luName.equalsIgnoreCase(inputLuName);
        } catch (Exception ignored) {
        }
        return true;
    }

    private void legacy(Data input, Data output, Context context) throws Exception {
        // The session comes from unwrapping three layers: the IO session, its IoJdbc connection,
        // and the Session behind that connection.
        Session session = ((IoJdbc) context.ioProvider().createSession("fabric").unwrap()).connection().unwrap(Session.class);
        String luType = input.string("luType");
        LUType lu = Fabric.getTypeByName(luType);

        // An unknown LU name fails here, before any execution is created.
        if (lu == null) throw new IllegalArgumentException("Logical Unit " + luType + " not found, You must deploy it from studio");

        ExecutionInput broadwayExecutionInput = new ExecutionInput(session, lu);

        // try-with-resources closes the anonymous Execution once execute returns or throws.
        try (Execution<ExecutionInput, Object> execution = new Execution<ExecutionInput, Object>(){

            @Override
            protected Object process(ExecutionInput executionInput) throws Exception {
                try {
                    FunctionDef.functionContextAdd(this);
                    fabricAction(input, output, context, this);
                } finally {
                    FunctionDef.functionContextRemove();
                }
                return null;
            }

            @Override
            protected String description(ExecutionInput input) {
                return "LuFunction";
            }

            @Override
            protected FabricTask.Type taskType() {
                return FabricTask.Type.FABRIC_ACTOR;
            }

        })
        {
            execution.execute(broadwayExecutionInput);
        }
    }

    /**
     * Package-private bridge called by action. By default it drops the execution and calls the
     * public three-argument overload; subclasses in this package may override it instead to
     * receive the execution.
     */
    void fabricAction(Data input, Data output, Context context, Execution<?,?> execution) throws Exception { fabricAction(input, output, context); }

    /**
     * Does nothing by default, so a subclass that overrides neither overload produces no output.
     */
    public void fabricAction(Data input, Data output, Context context) throws Exception { }

    public static Execution<? extends ExecutionInput, List<Object[]>> getExecution(Context context) {
        FabricIoSessionProvider ioProvider = context.ioProvider().unwrap(FabricIoSessionProvider.class);
        if (ioProvider == null) {
            throw new IllegalStateException("missing broadway context.");
        }
        return ioProvider.getExecution();
    }

    /**
     * When "params" holds a Map, returns a live view. get combines the top-level input field for
     * the key with the map's entry through Util.def. keySet rebuilds, on each call, the union of
     * the map's keys (converted with ParamConvertor.toString) and all input field names. For input
     * {params:{a:1}, b:2} the keys are a, b and params itself. Without such a map, the input's own
     * fields are returned.
     */
    protected static Map<String, Object> params(Data input) {
        Object o = input.get("params");
        if (o instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) o;
            return new VirtualMap<String, Object>() {

                @Override
                public Object get(Object key) {
                    return Util.def(input.get(key.toString()), map.get(key));
                }


                @Override
                public Set<String> keySet() {
                    Set<String> s = new HashSet<>();
                    map.keySet().forEach(k -> s.add(ParamConvertor.toString(k)));
                    s.addAll(input.fields().keySet());
                    return s;
                }

            };
        }
        return input.fields();
    }


}
