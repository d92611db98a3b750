/*
 * Connects an LU type's user trigger functions to a session's database connection and removes them
 * again on close. load finds the LU type and builds a map from table name to trigger method names.
 * It then creates one UserCodeTrigger that runs those functions, and init registers a connection
 * trigger for every (table, method) pair. When a change is reported, the callback calls accept
 * with the table and method it captured, and accept invokes the LU function by name inside an
 * execution context. close removes the triggers registered under the LU name and then closes the
 * execution.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionInput;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.task.FabricTask;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LuTriggers implements AutoCloseable {
    /**
     * Returns null when no LU type has this name or when no table has any trigger, so callers must
     * handle null.
     */
    public static LuTriggers load(FabricSession session, String lutName) {
        Optional<LUType> luType = Fabric.tryGetTypeByName(lutName);
        if (luType.isPresent()) {
            Map<String, List<String>> map = triggerFactory.apply(luType.get());
            // Also true for a map with no entries at all.
            if (isEmpty(map)) return null;
            UserCodeTrigger execution = executionFactory.apply(session, luType.get());
            LuTriggers triggers = new LuTriggers(session, execution, lutName, map);
            triggers.init();
            return triggers;
        } else
            return null;
    }

    private static boolean isEmpty(Map<String, List<String>> map) {
        for (List<String> list : map.values()) {
            if (!list.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Receives every data change reported for a registered table, together with the table and
     * function name that the registration captured.
     */
    interface UserCodeTrigger extends AutoCloseable {
        void accept(TableDataChange tableDataChange, String tableName, String method);
    }

    /**
     * execute only builds and stores the context and does no processing. Each accept call then
     * runs one trigger function within that context.
     */
    private static class TriggersExecution extends Execution<TriggersExecution.Input, Void> implements UserCodeTrigger {
        @Override
        public Void execute(Input input) {
            setContext(newContext(input));
            return null;
        }

        @Override
        public void accept(TableDataChange tableDataChange, String tableName, String method) {
            try {
                LUType luType = context().input().luType();
                String luName = luType.luName;
                // Each invocation is bracketed by start and end. The finally block closes the
                // bracket even when the user function throws. The change is the function's only
                // argument.
                context().start(String.format("LuName: %s, Table: %s, Function: %s", luName, tableName, method));
                Util.rte(() -> luType.invokeFunction(method, this, new Object[]{tableDataChange}));
            } finally {
                context().end();
            }
        }

        protected FabricTask.Type taskType() {
            return FabricTask.Type.TRIGGER;
        }

        @Override
        protected String description(Input input) {
            return null;
        }

        @Override
        protected Void process(Input input) {
            return null;
        }

        private static class Input extends ExecutionInput {
            public Input(Session session, LUType luType) {
                super(session, luType);
            }
        }
    }

    /**
     * The execution is run right away so that its context exists before any trigger can fire
     * accept.
     */
    private static TriggersExecution getExecution(FabricSession session, LUType luType) {
        TriggersExecution execution = new TriggersExecution();
        Util.rte(() -> execution.execute(new TriggersExecution.Input(session, luType)));
        return execution;
    }

    /**
     * Entries that are not TableObject are dropped. The map is keyed by object name, and
     * Collectors.toMap throws IllegalStateException on duplicate names and NullPointerException on
     * a null trigger list.
     */
    private static Function<LUType, Map<String, List<String>>> getLuTypeMapFunction() {
        return luType -> luType.ludbTables
                .values()
                .stream()
                .map(t -> luType.ludbObjects.get(t))
                .filter(TableObject.class::isInstance)
                .map(TableObject.class::cast)
                .collect(Collectors.toMap(t -> t.k2StudioObjectName, TableObject::getTriggers));
    }

    final static Function<LUType, Map<String, List<String>>> defaultTriggerFactory = getLuTypeMapFunction();
    /**
     * load reads this field and executionFactory at call time, so a reassignment affects only
     * later loads. The final defaults allow restoring them.
     */
    static Function<LUType, Map<String, List<String>>> triggerFactory = defaultTriggerFactory;
    final static BiFunction<FabricSession, LUType, UserCodeTrigger> defaultExecutionFactory = LuTriggers::getExecution;
    static BiFunction<FabricSession, LUType, UserCodeTrigger> executionFactory = defaultExecutionFactory;

    private final FabricSession session;
    private final String luName;
    private final Map<String, List<String>> map;
    private final UserCodeTrigger execution;

    private LuTriggers(FabricSession session, UserCodeTrigger execution, String luName, Map<String, List<String>> map) {
        this.session = session;
        this.luName = luName;
        this.execution = execution;
        this.map = map;
    }

    private void init() {
        // Each method is registered on its own. The lambda captures tableName and method so that
        // accept knows which function to run.
        FabricDBConnection connection = session.connection();
        map.forEach((tableName, methods) -> methods.forEach(method -> connection.addTrigger(method, luName, tableName,
                dataChange -> execution.accept(dataChange, tableName, method))));
    }

    @Override
    public void close() {
        // Triggers are removed before the execution is closed, so no callback reaches a closed
        // execution through these registrations.
        session.connection().removeTriggers(luName);
        Util.safeClose(execution);
    }
}
