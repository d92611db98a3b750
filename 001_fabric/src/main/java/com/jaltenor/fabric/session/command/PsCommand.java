/*
 * Lists running task executions in a process-status style, one row per task with data centre,
 * node, task id, thread id, type, description and duration. executeLocal picks the tasks from the
 * local task manager or active threads according to the first option given; the THREAD option
 * instead returns a thread's stack trace as a single column. coordinate runs the local listing
 * unless an AFFINITY option is present, in which case withAffinity rebuilds the command text and
 * sends it to other nodes. Rows from both paths exclude the task running this command and are
 * ordered by data centre, node and task id.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodeDistributionResultMessage;
import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.task.FabricTask;
import com.jaltenor.fabric.task.execution.FabricTaskExecution;
import com.jaltenor.fabric.task.thread.FabricThread;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Command responsible for {@code ps} commands
 */
public class PsCommand extends FabricDistributedCommand<CommandDefinition.PS> {

    /**
     * Parallel to types, with one entry per row column; compare and toList cast positions 0, 1 and
     * 2 to String, String and Long, so the column order must stay in step with the row arrays
     * built in executeLocal.
     */
    private static final String[] columns = {"dc", "node", "task", "thread", "type", "description", "duration (ms)"};
    private static final Type[] types = {String.class, String.class, Long.class, Long.class, String.class, String.class, Long.class};

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.PS> statementParams) {
        StatementParamsFrame<CommandDefinition.PS> first = statementParams.first();
        // Only the first key of the first frame decides the listing mode; with no options at all
        // EMPTY is used, which falls to the default branch.
        CommandDefinition.PS option = first.stream()
                .map(Map.Entry::getKey).findFirst().orElse(CommandDefinition.PS.EMPTY);
        Stream<FabricTaskExecution> stream;
        switch (option) {
            case TASK:
                // byId walks up to the root execution and then down to child threads, so the whole
                // tree around the requested task is listed, not just that one task.
                stream = byId(first.integer(option));
                break;
            case PARENT:
                // Lists the executions whose parent is the given id, taken from everything the
                // task manager holds.
                stream = FabricTask.manager().stream().filter(t -> t.parent() == first.integer(option));
                break;
            case THREAD:
                // An unknown thread id yields an empty frame array, so the result has the
                // stackTrace column and no rows rather than an error.
                StackTraceElement[] frames = FabricThread.active()
                        .filter(f -> f.getId() == first.integer(option)).findFirst()
                        .map(FabricThread::stackTrace).orElseGet(() -> new StackTraceElement[0]);
                // The lambda builds a fresh iterator on each call, so the result can be iterated
                // more than once, each frame rendered by its toString.
                Iterable<Object[]> iterable = () -> Arrays.stream(frames).map(Objects::toString).map(l -> new Object[]{l}).iterator();
                return FabricResult.simple(new String[]{"stackTrace"}, new Type[]{String.class}, iterable);
            case TYPE:
                // The option value is upper-cased before the lookup, so "sql" and "SQL" select the
                // same type.
                stream = FabricTask.manager().stream().filter(t -> t.type() == FabricTask.Type.valueOf(first.string(option).toUpperCase()));
                break;
            case FIND:
                // find() matches anywhere in the description, so pattern "abc" selects "xabcx";
                // descriptions starting with "ps " are dropped so ps commands, including the
                // distributed ones built by withAffinity, do not list themselves.
                final Pattern pattern = Pattern.compile(first.string(option));
                stream = FabricTask.manager().stream()
                        .filter(t -> pattern.matcher(t.description()).find())
                        .filter(t -> !t.description().startsWith("ps "));
                break;
            default:
                // With no option each active thread contributes its first execution, and only
                // those whose id equals their parent, the roots, are kept.
                stream = FabricThread.active().map(FabricThread::first)
                        .filter(t -> t.id() == t.parent());
        }
        // Every local row is tagged with this node's data centre and GUID, which compare uses as
        // the first two sort keys.
        FabricNode node = FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM);
        long me = FabricTask.current().id();
        // The current task is excluded so the ps call never reports itself; e.g. if this command
        // runs as task 42, a row for task 42 is skipped.
        List<Object[]> list = stream
                .filter(Objects::nonNull)
                .filter(t -> me != t.id())
                .map(t -> new Object[]{
                        node.getDc(), node.getGUID(),
                        t.id(), t.thread().getId(), t.type(), t.description(), t.duration()
                })
                .sorted(this::compare)
                .collect(Collectors.toList());
        return FabricResult.simple(columns, types, list);
    }

    /**
     * Without AFFINITY both remaining paths run only on this node; the TASK path returns the local
     * rows, or an empty result with the standard columns when there are none.
     */
    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.PS> statementParams) {
        StatementParamsFrame<CommandDefinition.PS> params = statementParams.first();
        String affinity = params.string(CommandDefinition.PS.AFFINITY);
        if (!Util.isEmpty(affinity)) {
            return withAffinity(session, params, affinity);
        }
        boolean hasTask = params.stream().map(Map.Entry::getKey).anyMatch(CommandDefinition.PS.TASK::equals);
        if (hasTask) {
            FabricResult result = executeLocal(session, statementParams);
            if (result.iterator().hasNext())
                return result;
            return FabricResult.simple(columns, types, Collections.emptyList());
        }

        return executeLocal(session, statementParams);
    }

    /**
     * The session flag is set before distributing; a null or empty affinity sends the command
     * without an affinity argument, and the try-with-resources closes the distributor even if
     * execute throws.
     */
    private NodesDistributionResult dist(FabricSession session, String command, String affinity) {
        session.doNotCreateJobsForDistributeLocalDc();

        try(NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(false))) {
            return Util.isEmpty(affinity) ? distributor.execute(command) : distributor.execute(command, affinity);
        }
    }

    /**
     * Rebuilds the ps command from every option except AFFINITY as space-separated key=value pairs
     * with key text from toString, quoting only FIND; e.g. TASK=12 and FIND=abc give "ps TASK=12
     * FIND='abc'" in entry order.
     */
    private FabricResult withAffinity(FabricSession session, StatementParamsFrame<CommandDefinition.PS> params,
            String affinity) {
        String command = "ps " + params.stream()
                .filter(e -> e.getKey() != CommandDefinition.PS.AFFINITY)
                .map(e -> {
                    String s = "%s=%s";
                    if (e.getKey() == CommandDefinition.PS.FIND) {
                        s = "%s='%s'";
                    }
                    return String.format(s, e.getKey(), e.getValue());
                })
                .collect(Collectors.joining(" "));

        // "all", in any case, distributes without an affinity; rows from every node are merged,
        // stripped of this task and sorted.
        if ("all".equalsIgnoreCase(affinity)) {
            return FabricResult.simple(columns, types, toList(dist(session, command, null)));
        }

        // For THREAD only the first node's rows are used, since a stack trace comes from one node;
        // no node results gives an empty stackTrace result.
        if (params.contains(CommandDefinition.PS.THREAD)) {
            return FabricResult.simple(new String[]{"stackTrace"}, new Type[]{String.class},
                    distribute(session, command, affinity).getNodesResults().stream()
                            .findFirst()
                            .map(NodeDistributionResult::getResultMessage)
                            .map(NodeDistributionResultMessage::rows)
                            .orElseGet(Collections::emptyList));
        }
        return FabricResult.simple(columns, types, toList(distribute(session, command, affinity)));
    }

    /**
     * If the requested execution's thread stack starts with a non-root head, byId recurses on that
     * head's parent and puts its stream first; at the root it appends the stacks of the threads of
     * the last stack entry's children. E.g. a stack [5, 7] with 5 its own parent returns 5, 7 and
     * then the stacks of 7's children. An unknown id or an empty stack gives an empty stream.
     */
    private Stream<FabricTaskExecution> byId(long id) {
        Optional<FabricTaskExecution> execution = FabricTask.manager().get(id);
        if (execution.isPresent()) {
            FabricTaskExecution t;
            t = execution.get();
            List<FabricTaskExecution> stack = t.thread()
                    .stack().collect(Collectors.toList());
            if (!stack.isEmpty()) {
                FabricTaskExecution head = stack.get(0);
                if (head.id() != head.parent())
                    return Stream.concat(byId(head.parent()), stack.stream());
                FabricTaskExecution last = stack.get(stack.size() - 1);
                return last.children()
                        .map(FabricTaskExecution::thread)
                        .map(FabricThread::stack)
                        .reduce(stack.stream(), Stream::concat);
            }
        }
        return Stream.empty();
    }

    /**
     * Merges the rows returned by every node and drops those whose task id equals the current
     * task; a row with a null task id is kept.
     */
    private List<Object[]> toList(NodesDistributionResult result) {
        long me = FabricTask.current().id();
        return result.getNodesResults().stream()
                .map(NodeDistributionResult::getResultMessage)
                .map(NodeDistributionResultMessage::rows)
                .flatMap(Collection::stream)
                .filter(l -> Optional.ofNullable((Long) l[2]).map(x -> x != me).orElse(true))
                .sorted(this::compare)
                .collect(Collectors.toList());
    }

    /**
     * Orders rows by data centre, then node GUID, then task id; e.g. ("dc1","n1",3) sorts before
     * ("dc1","n1",9) and after ("dc0","n9",1).
     */
    private int compare(Object[] a, Object[] b) {
        String dcA = (String) a[0];
        String dcB = (String) b[0];
        final int dcResult = dcA.compareTo(dcB);
        if (dcResult == 0) {
            String nodeIdA = (String) a[1];
            String nodeIdB = (String) b[1];
            final int nodeResult = nodeIdA.compareTo(nodeIdB);
            if (nodeResult == 0) {
                Long aLong = (Long) a[2];
                Long bLong = (Long) b[2];
                return aLong.compareTo(bLong);
            }
            return nodeResult;
        }
        return dcResult;
    }
}
