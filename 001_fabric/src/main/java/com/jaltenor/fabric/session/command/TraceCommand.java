/*
 * Manages trace sessions through TraceManager, with the action chosen by the name parameter. "ops"
 * or "operations" lists the trace operations, "status" lists sessions, "off" removes sessions,
 * "remove" deletes a session's file, and any other name creates a session with that name. The
 * optional scope is appended to the parameter string as ";scope=<lowercase>" before dispatch.
 * Every session-returning path goes through one row builder that makes 13 columns per session and
 * skips session-scoped traces that belong to another session.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.cdbms.shared.trace.manager.TraceManager;
import com.jaltenor.cdbms.shared.trace.manager.TraceSession;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

public class TraceCommand extends SimpleFabricCommand<CommandDefinition.TRACE> {

    private static final String[] COL_NAMES = {"name", "live", "since", "operations", "resources", "categories",
            "level", "messages", "bytes", "maxCols", "maxColLen", "syncWrite", "scope"};
    private static final Type[] COL_TYPES = {String.class, Boolean.class, Timestamp.class, String.class,
            String.class, String.class, String.class, Long.class, Long.class,
            Long.class, Long.class, Boolean.class, String.class};

    public TraceCommand() {
        super(COL_NAMES, COL_TYPES);
    }

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.TRACE> statement) throws Exception {

        // The operations listing is handled here, ahead of the normal path, because its three
        // columns differ from the 13 columns fixed in the constructor.
        switch (statement.first().string(CommandDefinition.TRACE.NAME)) {
            case "ops":
            case "operations":
                return help();


        }

        return super.boundExecute(session, statement);
    }

    @NotNull
    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.TRACE> statement) {

        String name = statement.first().string(CommandDefinition.TRACE.NAME);
        String param = statement.first().string(CommandDefinition.TRACE.PARAM);
        String scope = statement.first().string(CommandDefinition.TRACE.SCOPE);
        // For example, param "x" with scope "SESSION" becomes "x;scope=session", and a null param
        // becomes ";scope=session". So once a scope is given, status and off always take the
        // single-session lookup path.
        if (!Util.isEmpty(scope)) {
            param = (param == null ? "" : param) + ";scope=" + scope.toLowerCase();
        }

        switch (name) {
            case "status":
                return result(t -> {
                }, param);
            case "off":
                // The session is removed by uid, and its row is then built after the removal, so
                // the row shows its state at that point.
                return result(t -> TraceManager.instance().removeSession(t.getUid()), param);
            case "remove":
                // remove has no list-all form; a name is required, and the TraceSession returned
                // by deleteFile is shown as one row.
                if (param == null) {
                    throw new RuntimeException("Please provide the session name to remove");
                }
                return result(TraceManager.instance().deleteFile(param));
            default:
                // The name itself becomes the new session's name; a missing param is passed as an
                // empty string.
                return result(TraceManager.instance().createSession(name, param == null ? "" : param));
        }
    }

    private List<Object[]> result(TraceSession s) {
        return result(Collections.singletonList(s));
    }

    private List<Object[]> result(Consumer<TraceSession> c, String param) {
        return result(command(c, param));
    }

    /**
     * With a param, only the session it names is looked up: an unknown name gives an empty list
     * and the consumer never runs. With no param, the consumer is applied to every session.
     */
    private List<TraceSession> command(Consumer<TraceSession> c, String param) {
        List<TraceSession> sessions;
        if (param != null) {
            sessions = new ArrayList<>();
            TraceSession s = TraceManager.instance().session(param);
            if (s != null) {
                c.accept(s);
                sessions.add(s);
            }
        } else {
            sessions = TraceManager.instance().sessions();
            sessions.forEach(c);
        }
        return sessions;
    }

    private List<Object[]> result(List<TraceSession> sessions) {
        List<Object[]> result = new ArrayList<>();

        for (TraceSession session : sessions) {

            // session scoped traces are only shown to their own session
            if (!Util.isEmpty(session.getScopeId()) &&
                    !(Session.root().get()).getSessionId().equals(session.getScopeId())) {
                continue;
            }

            // For example, resources {"a", "b"} are shown as "[a, b]".
            String[] rr = session.getResources();
            String resources = rr.length == 0 ? "[]" : Arrays.toString(rr);

            // Operation and category names are sorted and comma-joined, so B and A become "A,B".
            // syncWrite is the inverse of isAsync, and scope reads "Global" when the session has
            // no scope id.
            result.add(new Object[]{
                    session.getUid(),
                    !session.isClosed(),
                    new Timestamp(session.getStart()),
                    Arrays.stream(session.getOperations()).map(opt -> opt.name()).sorted().collect(Collectors.joining(",")),
                    resources,
                    Arrays.stream(session.getCategories()).map(cat -> cat.name()).sorted().collect(Collectors.joining(",")),
                    session.getLevel().toString(),
                    session.getMessagesWritten(),
                    session.getBytesWritten(),
                    session.getMaxCols(),
                    session.getMaxColLen(),
                    !session.isAsync(),
                    Util.isEmpty(session.getScopeId()) ? "Global" : "Session"
            });
        }
        return result;
    }

    private FabricResult help() {

        // One row per Operation value, giving its category and default level.
        return FabricResult.simple(new String[]{"operations", "category", "base_level"},
                new Type[]{String.class, String.class, String.class},
                Stream.of(Operation.values())
                .map(op -> new Object[]{op.toString(), op.category.toString(), op.defaultLevel.toString()})
                .collect(Collectors.toList()));
    }
}
