// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs the inner flow named by the "flowName" input once per call; the other input fields are the
 * inner flow's arguments, and with "saveResults" (the default) its outputs become this actor's
 * outputs. The inner flow is created once per name and closed with the actor. The stand-in runs
 * each call on the calling thread and does not use "threadCount".
 */
public class InnerFlowAsync implements Actor {
    private static final Set<String> CONTROL = Set.of("flowName", "threadCount", "saveResults");
    private final Map<String, Broadway.Flow> flows = new LinkedHashMap<>();

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        String flowName = input.string("flowName");
        if (Util.isEmpty(flowName)) throw new IllegalArgumentException("flowName is empty");
        Broadway.Flow flow = flows.get(flowName);
        if (flow == null) {
            flow = createFlow(context, flowName, input);
            flows.put(flowName, flow);
        }
        Data args = Data.create();
        input.forEach((k, v) -> {
            if (!CONTROL.contains(k)) args.put(k, v);
        });
        Data result = flow.act(args, context::ioProvider);
        if (input.get("saveResults") == null || input.bool("saveResults")) result.forEach(output::put);
    }

    /**
     * Creates the inner flow; by default through the engine of the current flow.
     */
    protected Broadway.Flow createFlow(Context context, String flowName, Data input) throws Exception {
        return context.broadway().createFlow(flowName);
    }

    @Override
    public void close() {
        flows.values().forEach(Util::safeClose);
        flows.clear();
    }
}
