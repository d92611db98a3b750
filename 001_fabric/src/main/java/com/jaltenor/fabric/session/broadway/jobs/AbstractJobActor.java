/*
 * Shared base for actors that turn a flow step's input into a job definition and need the LU type
 * of the running execution. Subclasses call createJob to map the input fields onto a LudbJob and
 * fill its parameter map, then use luType to decide where the job is started.
 */
package com.jaltenor.fabric.session.broadway.jobs;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionInput;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbJobs;
import com.jaltenor.fabric.common.Json;

import java.util.List;
import java.util.Map;

import static com.jaltenor.fabric.session.broadway.FabricAbstractActor.getExecution;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toMap;

abstract public class AbstractJobActor implements Actor {

    public static final String PARAMS = "params";
    /**
     * Input fields with these names are job settings; any other input field is also treated as an
     * extra job parameter that outranks the params map.
     */
    public static final List<String> actorInputs = asList("flowName", "uid", "schedule", "affinity", "pollInterval");

    // Builds the job from the actor input; every input field and the "params" map are also passed as job parameters
    LudbJobs.LudbJob createJob(Data input, Context context) {
        Map<String, Object> inputParams = input.fields();
        String args = Json.get().toJson(inputParams);
        // Serializing the field map to JSON and reading it back fills the job fields whose names
        // match input keys.
        LudbJobs.LudbJob job = Json.get().fromJson(args, new TypeToken<LudbJobs.LudbJob>() {}.getType());
        job.active = "true";

        Object deployFlowID = context.externals().get("deploy_flow_id");
        if (deployFlowID != null) {
            job.inputParams.put("deploy_flow_id", (String) deployFlowID);
        }

        Map<String, String> externalParams = inputParams.entrySet().stream().filter(e -> !actorInputs.contains(e.getKey())).collect(toMap(e -> e.getKey(), e -> String.valueOf(e.getValue())));
        inputParams.entrySet().stream().forEach(e -> job.inputParams.put(e.getKey(), String.valueOf(e.getValue())));

        // The order of these puts sets precedence: with field region=EU and params entry
        // region=US, this line leaves US and the next restores EU, while keys such as flowName
        // keep the params value.
        job.inputParams.putAll(input.map(PARAMS));
        job.inputParams.putAll(externalParams);
        return job;
    }

    public LUType luType(Context context) {
        Execution<? extends ExecutionInput, List<Object[]>> execution = getExecution(context);
        return execution.context().input().luType();
    }
}
