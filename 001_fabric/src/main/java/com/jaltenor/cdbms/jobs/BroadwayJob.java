package com.jaltenor.cdbms.jobs;

import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.execution.UserCodeExecution;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.broadway.execution.BroadwayExecution;
import com.jaltenor.fabric.session.broadway.flow.FlowBuilder;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The USER_JOB of the scheduler: its name is "LU.target", where target is a Broadway flow of the
 * LU (the argument "flowName" names it, or the LU holds "target.flow") or else an LU function. It
 * runs on an internal session loaded with the job's "session_scope"; a flow gets the other
 * arguments as inputs and its outputs (a JSON object) are the job's output, a function gets them
 * by parameter name and its result is the output.
 */
public class BroadwayJob extends Job {
    private static final Set<String> NOT_INPUTS = Set.of("session_scope", "job-creation-time");

    private volatile FabricSession session;

    public BroadwayJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        int dot = name.indexOf('.');
        if (dot <= 0) {
            throw new JobException(String.format("Invalid name '%s'. USER_JOB NAME='<lu_name.function_name>'", name));
        }
        String luName = name.substring(0, dot);
        String target = Util.def(args.get("flowName"), name.substring(dot + 1));
        LUType luType = Fabric.getTypeByName(luName);
        if (luType == null) {
            throw new JobException(String.format("LuType: [%s] doesn't exist", luName));
        }
        try (Session s = createSession(args.get("session_scope"), null)) {
            session = s.unwrap(FabricSession.class);
            boolean flow = args.containsKey("flowName") || Util.safeExecution(() -> luType.containsBroadwayFile(target + ".flow")).orElse(false);
            return flow ? runFlow(luType, target, args) : runFunction(luType, target, args);
        } finally {
            session = null;
        }
    }

    private Object runFlow(LUType luType, String flowName, Map<String, String> args) throws Exception {
        try (BroadwayExecution execution = new BroadwayExecution()) {
            FlowBuilder.FlowDetails details = new FlowBuilder(session, luType, flowName, new FabricIoSessionProvider(session, execution)).build();
            Data data = Data.create();
            args.forEach((k, v) -> {
                if (!NOT_INPUTS.contains(k)) {
                    data.put(k, v);
                }
            });
            Map<Object, Object> outputs = new LinkedHashMap<>();
            execution.execute(new BroadwayExecution.Input(session, luType, data, details.getFlow(), details.getExecutionContext(), null))
                    .forEach(row -> outputs.put(row[0], row[1]));
            return Json.get().toJson(outputs);
        }
    }

    private Object runFunction(LUType luType, String functionName, Map<String, String> args) throws Exception {
        FunctionDef function = luType.getLudbFunction(functionName);
        if (function == null) {
            throw new JobException(String.format("Function %s does not exist in LU %s", functionName, luType.luName));
        }
        Object[] values = Arrays.stream(function.getMethod().getParameters()).map(Parameter::getName).map(args::get).toArray();
        try (UserCodeExecution execution = UserCodeExecution.create()) {
            return execution.execute(new UserCodeExecution.UserCodeExecutionInput(session, luType, function, values));
        }
    }

    /**
     * Aborts the session the job runs on, which stops its flow or function.
     */
    @Override
    public void quit() {
        FabricSession s = session;
        if (s != null) {
            Util.safeExecution(() -> s.abort(Runnable::run));
        }
    }

    /**
     * A flow could not be recovered from its recovery point.
     */
    public static class RecoveryException extends RuntimeException {
        public RecoveryException(String message) {
            super(message);
        }
    }
}
