/*
 * Drives interactive debug sessions from statements: opening and closing sessions, setting and
 * removing probes, listing probes, breakpoints and messages, and resuming or stepping paused
 * breakpoints. The current session GUID lives in the session scope under DEBUG_SESSION and is
 * checked against the DebugCommands singleton before dispatch, and most actions then pass it on to
 * that singleton. Extra arguments are read by position from the masked parameters: index 1 holds
 * the id or wait value, and index 2 holds an optional second value.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.debug.ProbeType;
import com.jaltenor.fabric.debug.implementation.DebugCommands;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.task.FabricTask;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Function;

public class DebugCommand extends SimpleFabricCommand<CommandDefinition.DEBUG>
{

    /**
     * Scope key for the GUID of the debug session bound to this Fabric session.
     */
    public static final String DEBUG_SESSION = "DEBUG_SESSION";

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.DEBUG> args) throws Exception
    {
        DebugCommands.SupportedTypes type = Util.parseEnum(DebugCommands.SupportedTypes.class, args.first().string(CommandDefinition.DEBUG.TYPE).toUpperCase());
        DebugCommands instance = DebugCommands.getInstance();
        String debugGuid = session.scope().string(DEBUG_SESSION);
        // A stale GUID, whose session is no longer open, is cleared from scope and fails the call.
        // START is the exception and goes on to open a fresh session.
        if (debugGuid != null && !instance.isSessionOpen(debugGuid)) {
            if (type != DebugCommands.SupportedTypes.START) {
                session.scope().remove(DEBUG_SESSION);
                throw new IllegalStateException("Session already closed");
            }
        }
        if (debugGuid == null) {
            // Types flagged needTobeOnSession cannot run until START has put a GUID in scope.
            if (type.needTobeOnSession) {
                throw new IllegalStateException("Can not Debug without DEBUG_GUID on scope");
            }
        }
        // If the task is aborted, the debug session captured at entry is closed. When no GUID was
        // in scope, as on a first START, nothing is closed.
        FabricTask.current().onAbort(force -> {
            if (Util.isEmpty(debugGuid)) {
                return;
            }
            instance.close(debugGuid);
        });
        switch (type)
        {
            case START:
                // A random UUID becomes the new session id. It is registered, stored in scope over
                // any previous GUID, and returned as a one-row result.
                String guid = UUID.randomUUID().toString();
                instance.getNewDebugSession(guid);
                session.scope().put(DEBUG_SESSION,guid);
                HashSet<String> sessions = new HashSet<>();
                sessions.add(guid);

                return FabricResult.simpleSingleColumn("debug-session", String.class, sessions);
            case LIST:
                return FabricResult.simpleSingleColumn("debug-session", String.class, instance.getActiveSessions());
            case BREAK:
            case DATA:
                if(Util.isEmpty(getValue(args, 1))){
                    throw new IllegalArgumentException("Id must be provided");
                }
                // BREAK sets a breakpoint probe and DATA sets a data probe. Value 1 is the
                // required id, and value 2 is optional and empty when absent.
                ProbeType debugMode =  type == DebugCommands.SupportedTypes.DATA ? ProbeType.DATA : ProbeType.BREAKPOINT;
                if(instance.addProbe(debugGuid, getValue(args,1),getValue(args,2), debugMode)){
                    return FabricResult.ONE_ROW_AFFECTED;
                } else {
                    return FabricResult.ZERO_ROWS_AFFECTED;
                }
            case PROBES:
                Iterator<Object[]> probesRes = instance.listProbes(debugGuid);
                // The returned Iterable hands back the same iterator every time, so the result can
                // be read only once; the same holds for the other iterator results below.
                return FabricResult.simple( new String[]{ "Id","SubID","Type", "session"},
                        new Type[] { String.class, String.class,String.class, String.class},() -> probesRes);
            case MSG:
                Iterator<Object[]>  next;
                if(Util.isEmpty(getValue(args, 1))){
                    // Without a value, the wait defaults to 5000. A given value must parse as a
                    // long, or Long.parseLong throws NumberFormatException.
                    next = instance.nextMessage(debugGuid, 5000);
                }  else {
                    next = instance.nextMessage(debugGuid, Long.parseLong(getValue(args, 1)));
                }
                return FabricResult.simple( new String[]{ "Data","Id","SubId", "Type","PauseID"},
                        new Type[] { Object.class ,String.class, String.class,String.class, Long.class},() -> next);
            case MSGS:
                Iterator<Object[]>  iterator;
                if(Util.isEmpty(getValue(args, 1))){
                    iterator = instance.nextMessages(debugGuid, 5_000);
                }  else {
                    iterator = instance.nextMessages(debugGuid, Long.parseLong(getValue(args, 1)));
                }
                return FabricResult.simple( new String[]{ "Data","Id","SubId", "Type","PauseID"},
                        new Type[] { Object.class ,String.class, String.class,String.class, Long.class},() -> iterator);
            case REMOVE:
                if(Util.isEmpty(getValue(args, 1))){
                    throw new IllegalArgumentException("Id must be provided");
                }
                if(instance.releaseProbe(debugGuid, getValue(args,1),getValue(args,2))){
                    return FabricResult.ONE_ROW_AFFECTED;
                }
                return FabricResult.ZERO_ROWS_AFFECTED;
            case BREAKPOINT:
                Iterator<Object[]> res = instance.listBreakPoint(debugGuid);
                return FabricResult.simple( new String[]{ "PauseID","Id","SubId"},
                        new Type[] { Long.class, String.class, String.class},() -> res);
            case RESUME: {
                // Value 1 is turned into a numeric pause key for this session. Resume, step into
                // and step over differ only in the call handed to applyBreakpoint.
                long breakKey = instance.breakIdToLong(getValue(args, 1), debugGuid);
                return applyBreakpoint(breakKey, key -> Util.rte(() -> instance.getAndResume(key, debugGuid)));
            }
            case STEPINTO: {
                long breakKey = instance.breakIdToLong(getValue(args, 1), debugGuid);
                return applyBreakpoint(breakKey, key -> Util.rte(() -> instance.getAndStepInto(key, debugGuid)));
            }
            case STEPOVER: {
                long breakKey = instance.breakIdToLong(getValue(args, 1), debugGuid);
                return applyBreakpoint(breakKey, key -> Util.rte(() -> instance.getAndStepOver(key, debugGuid)));
            }
            case CLOSE: {
                String value = getValue(args, 1);
                // Without a value, CLOSE targets the session in scope and fails if there is none.
                // The scope entry is removed only when the closed GUID is the current one, so
                // closing another session by id keeps this binding.
                if(Util.isEmpty(value)){
                    if(Util.isEmpty(debugGuid)){
                        throw new IllegalStateException("can not close");
                    }
                    value = debugGuid;
                }
                if(Util.eq(value, debugGuid)){
                    session.scope().remove(DEBUG_SESSION);
                }
                if(instance.close(value)){
                    return FabricResult.ONE_ROW_AFFECTED;
                } else {
                    return FabricResult.ZERO_ROWS_AFFECTED;
                }
            }
            case CLOSE_ALL:{
                boolean b = instance.closeAll();
                // The scope entry is removed whatever closeAll returns.
                session.scope().remove(DEBUG_SESSION);
                return  b ?  FabricResult.ONE_ROW_AFFECTED :FabricResult.ZERO_ROWS_AFFECTED;
            }
            default:throw new FabricSessionException("Unexpected SupportedCommand");
        }
    }

    /**
     * Applies func to the pause key and exposes the resulting iterator as a four-column result:
     * data, Id, SubId and PauseID.
     */
    private FabricResult applyBreakpoint(long key, Function<Long, Iterator<Object[]>>  func)
    {
        Iterator<Object[]> data = func.apply(key);
        return FabricResult.simple( new String[]{ "data","Id","SubId","PauseID"},
                new Type[] { Object.class , String.class, String.class,Long.class},() -> data);
    }

    /**
     * Returns "" when the masked parameter list is too short for index i, that is fewer than 2
     * entries for i = 1 or fewer than 3 for i = 2. Otherwise it reads that entry's VALUES key,
     * with "" as the default given to Util.def. Only indexes 1 and 2 are guarded.
     */
    private String getValue(StatementParams<CommandDefinition.DEBUG> args, int i)
    {
        if(i == 2 && args.maskedParams().size() < 3){
            return "";
        } else if(i == 1 && args.maskedParams().size() < 2){
            return  "";
        }
        return Util.def(args.maskedParams()
                .get(i)
                .get(CommandDefinition.DEBUG.VALUES.toString()),"");
    }
}
