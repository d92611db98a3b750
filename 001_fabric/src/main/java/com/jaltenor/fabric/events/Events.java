/*
 * Runs the user functions that an LU type registers for an event type. fire resolves the LU type
 * by name and maps its registered names to function definitions, returning early when there are
 * none. Otherwise it needs a current session and runs the functions in order inside one
 * UserCodeExecution, each getting the same EventDataContext. An abort or an interrupt quietly
 * stops the remaining functions; any other failure stops them and propagates.
 */
package com.jaltenor.fabric.events;

import com.jaltenor.cdbms.events.EventType;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.execution.UserCodeExecution;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Events {
    protected static Log logger = Log.a(Events.class);

    private Events() {
    }

    public static void fire(EventType eventType, EventDataContext data) {
        LUType luType = Fabric.getTypeByName(data.getLuTypeName());
        List<FunctionDef> events = getLuEvents(eventType, luType);
        if (Util.isEmpty(events)) {
            return;
        }

        Optional<Session> opSession = Session.current();
        if (opSession.isPresent()) {
            Session session = opSession.get();
            Util.rte((Util.WrapProcedure) () ->
                    doFire(events, data, session, luType, eventType));

        } else {
            // This is checked only after functions were found, so an event with none never needs a
            // session.
            throw new CdbmsException("Event must have session context");
        }
    }

    private static void doFire(List<FunctionDef> functions,
                               EventDataContext data,
                               Session eventSession,
                               LUType luType, EventType type) throws Exception {
        Object[] args = new Object[]{data};
        // One execution serves every function and is closed after the loop, whether it ends by
        // return or by exception.
        try (UserCodeExecution execution = UserCodeExecution.create()) {
            for (FunctionDef func : functions) {
                try {
                    UserCodeExecution.UserCodeExecutionInput input = new UserCodeExecution.UserCodeExecutionInput
                            (eventSession, luType, func, args);
                    execution.execute(input);
                    // Checked after each function: an abort skips all the remaining ones and is
                    // not treated as an error.
                    if (execution.context().isAborted()) {
                        logger.info("Event {} was aborted", type);
                        return;
                    }
                    logger.info("Event method {}.{} was executed", type, func.getName());
                } catch (Exception ex) {
                    // An interrupt found in ex restores the thread's interrupt flag and stops the
                    // loop without rethrowing.
                    if (Util.unwrapCause(ex, InterruptedException.class) != null) {
                        Thread.currentThread().interrupt();
                        logger.info("Event {} was interrupted", type);
                        return;
                    }
                    logger.error("Event method {}.{} failed", type, func.getName());
                    // Rethrowing ends the loop, so functions after the failing one never run.
                    throw ex;
                }
            }
        }
    }

    private static List<FunctionDef> getLuEvents(EventType eventType, LUType lu) {
        List<FunctionDef> functions = new ArrayList<>();
        // Missing or empty names give an empty list, which fire treats as nothing to run.
        List<String> funcNames = lu.events.get(eventType);
        if (!Util.isEmpty(funcNames)) {
            for (String funcName : funcNames) {
                functions.add(lu.getLudbFunction(funcName));
            }
        }
        return functions;
    }
}
