/*
 * Defines the contract that session commands follow: a command binds a parsed statement to its
 * parameters, may check the caller's permissions, and executes to a FabricResult.
 * BoundedFabricCommand wraps each run in a task, a trace and the thread's current session. It then
 * either calls the subclass's doExecute or, when the session holds a cluster-distribute affinity,
 * sends the raw query to cluster nodes and returns one row per node. Static helpers flatten
 * name/value parameter frames into a map whose keys are upper-cased by default.
 */
package com.jaltenor.fabric.session.command.core;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.fabric.task.FabricTask;
import com.jaltenor.fabric.task.execution.FabricTaskExecution;
import com.jaltenor.fabric.task.thread.FabricThread;

import java.io.Closeable;
import java.lang.reflect.Type;
import java.sql.ResultSetMetaData;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * T is the command definition the statement was parsed as, and E is the statement type that bind
 * accepts.
 */
public interface FabricCommand<T extends CommandDefinition, E extends Statement> {

    FabricResult execute(FabricSession session, StatementParams<T> parameters) throws Exception;

    /**
     * The default requires ALL, so a command that declares nothing is limited to users who hold
     * that action; returning an empty set turns the check off in verifyPermission.
     */
    default Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.ALL);
    }

    /**
     * Throws UnauthorizedException when the check fails, with a message such as "<user> is not
     * allowed to perform [ALL]" for the default set. BoundedFabricCommand.execute never calls
     * this, so each subclass decides when to verify.
     */
    default void verifyPermission(FabricSession session) {
        Set<PermissionActions> requiredPermission = requiredPermissions();
        if (requiredPermission.isEmpty()) return;
        if (!PermissionVerifier.verifyUserPermissions(session, requiredPermission)) {
            throw new UnauthorizedException(session.getUser().name() + " is not allowed to perform [" +
                    requiredPermission.stream().map(Enum::name).collect(Collectors.joining(", ")) + "]");
        }
    }

    /**
     * Template for commands bound from a ParserPreparedStatement. Subclasses implement doExecute;
     * execute is final, so task registration, tracing, stats and session handling stay the same
     * for every command.
     */
    abstract class BoundedFabricCommand<T extends CommandDefinition> implements FabricCommand<T, ParserPreparedStatement<T>> {

        @Override
        public final FabricResult execute(FabricSession session, StatementParams<T> parameters) throws Exception {
            final String commandName = getCommandName();
            // setCurrent reports whether this call installed the session. Only then does the
            // finally block clear it, so a nested call leaves an outer session in place.
            boolean isSessionSet = Session.setCurrent(session);
            final Trace trace = Operation.fabricCommand.trace(commandName).start(parameters.query());
            FabricTask.Builder builder = FabricTask.builder().type(FabricTask.Type.COMMAND).description(taskDescription(parameters));

            long taskId = 0;
            String s = parameters.query();
            // The check is exact and case-sensitive: "set" and "set x=1" match, while "SET x=1"
            // and "settings" do not. Matching commands always run through doExecute, so they never
            // consume a pending affinity.
            boolean isSetCmd = s.startsWith("set ") || s.equals("set");
            FabricTask task = builder.build();

            try {
                taskId = task.id();
                // Registers the task with the session. The finally block undoes this unless the
                // task is marked for late closing.
                session.addCommand(taskId);
                String clusterDistributeAffinity = session.scope().string(Options.CLUSTER_DISTRIBUTE_AFFINITY.name());
                FabricResult result;
                if (!Util.isEmpty(clusterDistributeAffinity) && !isSetCmd) {
                    // The option is removed before distributing, so the affinity applies to this
                    // one command only. The next command runs normally unless the option is set
                    // again.
                    session.scope().remove(Options.CLUSTER_DISTRIBUTE_AFFINITY.name());
                    result = doDistribute(parameters.query(), session, parameters, clusterDistributeAffinity);
                } else {
                    // Only this path passes the success counter, so distributed runs are not
                    // counted in fabricCommands. Failures on either path are counted in
                    // fabricCommandsErrors.
                    result = doExecute(session, parameters, Stats.fabricCommands::hit);
                }
                trace.done();
                return result;
            } catch (Exception e) {
                // The trace is ended with the exception, and the same exception is rethrown
                // unchanged after the error counter is hit.
                trace.done(e);
                Stats.fabricCommandsErrors.hit(commandName);
                throw e;
            } finally {
                // a task marked for late closing is closed by the Closeable from latelyCloseTask
                if (!(Boolean) task.state().getOrDefault("latelyClose", false)) {
                    task.close();
                    session.removeCommand(taskId);
                }
                // Runs whether or not the command failed, so a session installed by this call
                // never stays attached to the thread.
                if (isSessionSet) {
                    Session.cleanCurrent();
                }
            }
        }

        /**
         * Puts the latelyClose flag on the execution at the top of the current thread's stack
         * (peeked, not popped). The returned Closeable later removes the command from the session
         * and closes that execution. It must be called on the executing thread while doExecute
         * runs, before execute's finally block reads the flag, and the caller must close the
         * result.
         */
        protected Closeable latelyCloseTask(FabricSession session) {
            FabricTaskExecution execution = FabricThread.current().peek();
            execution.state().put("latelyClose", true);
            return () -> {
                session.removeCommand(execution.id());
                Util.safeClose(execution);
            };
        }

        protected abstract FabricResult doExecute(FabricSession session, StatementParams<T> parameters, Consumer<String> incrementCommand) throws Exception;

        /**
         * Runs the query on every node when the affinity equals "all" (ignoring case), and
         * otherwise on the nodes the affinity string selects. It returns three String columns,
         * Node, Status and Value, with one row per node result. Try-with-resources closes the
         * distributor after the rows are built.
         */
        private FabricResult doDistribute(String query, FabricSession session, StatementParams<T> parameters, String clusterDistributeAffinity) {
            List<Object> params = parameters.preparedParams();
            List<Object[]> retResult = new ArrayList<Object[]>();

            try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(false, false))) {
                NodesDistributionResult distributeResult;
                if (clusterDistributeAffinity.equalsIgnoreCase("all"))
                    distributeResult = distributor.execute(query, params);
                else
                    distributeResult = distributor.execute(query, clusterDistributeAffinity, params);

                for (NodeDistributionResult nodeResult : distributeResult.getNodesResults()) {
                    FabricNode node = nodeResult.getNode();
                    retResult.add(new Object[]{node.getGUID(), nodeResult.isCompletedSuccessfully() ? "Success" : "Failure", nodeResultValue(nodeResult)});
                }

                return FabricResult.simple(
                        new String[]{"Node", "Status", "Value"},
                        new Type[]{String.class, String.class, String.class},
                        retResult);
            }
        }

        /**
         * Traced cases: a failed, unresponsive node gives "Unresponsive"; a failed node that
         * responded gives its exception object; a success with update count 3 gives 3; a success
         * with count -1 and a first row ["x", ...] gives "x"; a missing or empty first row gives
         * "".
         */
        private static Object nodeResultValue(NodeDistributionResult nodeResult) {
            if (!nodeResult.isCompletedSuccessfully()) {
                return !nodeResult.isNodeResponsive() ? "Unresponsive" : nodeResult.getException();
            }
            // A negative update count marks a query result rather than an update, so the first
            // column of the first row is used instead.
            if (nodeResult.getResultMessage().updateCount() >= 0) {
                return nodeResult.getResultMessage().updateCount();
            }
            Object[] first = nodeResult.getResultMessage().first();
            return (first != null && first.length > 0) ? first[0] : "";
        }

        @Override
        public StatementParams<T> bind(ParserPreparedStatement<T> statement, Object... parameters) {
            return statement.bind(parameters);
        }

        /**
         * For example, "SetGlobalCommand" becomes "SetGlobal". Only the last "Command" is cut, a
         * class named just "Command" is kept whole because i must be above 0, and names without
         * the suffix pass unchanged. The result names the trace and is the key for both stats
         * counters.
         */
        protected String getCommandName() {
            String name = this.getClass().getSimpleName();
            int i = name.lastIndexOf("Command");
            if (i > 0) name = name.substring(0, i);
            return name;
        }

        /**
         * Used as the task description, for example "query: <query text>, params: [<prepared
         * params>]". The params part is whatever stringifyPreparedParams returns.
         */
        protected String taskDescription(StatementParams<T> parameters) {
            return String.format("query: %s, params: [%s]", parameters.query(), parameters.stringifyPreparedParams());
        }
    }

    StatementParams<T> bind(E statement, Object... parameters);

    /**
     * By default, requests for prepared-statement metadata fail with a SQL feature error;
     * FabricDistributedCommand overrides this with empty metadata.
     */
    default ResultSetMetaData resultMetadata(E statement) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Command doesn't support PrepareStatement metadata");
    }

    static <T> Map<String, String> flatNameValue(List<StatementParamsFrame<T>> frames) {
        return flatNameValue(frames, true);
    }

    /**
     * Only frames whose VALUE is non-empty are added. A later frame with the same name overwrites
     * an earlier one, and in the case-insensitive map "a" and "A" collide under "A", so the last
     * of them wins.
     */
    static <T> Map<String, String> flatNameValue(List<StatementParamsFrame<T>> frames, boolean caseInsensitive) {
        Map<String, String> map = caseInsensitive ? new CaseInsensitiveMap<>() : new HashMap<>();
        for (StatementParamsFrame<T> frame : frames) {
            String value = frame.string(CommandDefinition.NAME_VALUE.VALUE);
            if (!Util.isEmpty(value)) {
                String name = frame.string(CommandDefinition.NAME_VALUE.NAME);
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * put stores every key upper-cased, and get, remove and containsKey upper-case their argument
     * before lookup, so keys must be non-null Strings. HashMap methods not overridden here, such
     * as keySet, see the keys in their stored upper-case form.
     */
    class CaseInsensitiveMap<T> extends HashMap<String, T> {

        @Override
        public T put(String key, T value) {
            return super.put(key.toUpperCase(), value);
        }

        @Override
        public T get(Object key) {
            return super.get(((String) key).toUpperCase());
        }

        @Override
        public T remove(Object key) {
            return super.remove(((String) key).toUpperCase());
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(((String) key).toUpperCase());
        }
    }
}
