// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.masking;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates synthetic rows: runs the generator flow named by "flowName" "distribution" times (1
 * when absent) for each row of the "parent_rows" input, with the parent row's fields as its
 * arguments, and outputs the rows as "result": the generator's "result" rows when it outputs
 * "result", otherwise one row of its output fields per run.
 */
public class RowsGenerator implements Actor {
    private Broadway.Flow flow;

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        String flowName = input.string("flowName");
        if (flow == null || !flow.getFlowName().equals(flowName)) {
            Util.safeClose(flow);
            flow = context.broadway().createFlow(flowName);
        }
        long count = input.get("distribution") == null ? 1 : input.integer("distribution");
        List<Object> rows = new ArrayList<>();
        for (Object parent : ParamConvertor.toIterable(input.get("parent_rows"))) {
            for (long i = 0; i < count && !context.isAborted(); i++) {
                Data args = Data.create();
                ParamConvertor.toMap(parent).forEach((k, v) -> args.put(ParamConvertor.toString(k), v));
                Data result = flow.act(args, context::ioProvider);
                if (result.fields().containsKey("result")) {
                    result.iterable("result").forEach(rows::add);
                } else {
                    rows.add(new LinkedHashMap<>(result.fields()));
                }
            }
        }
        output.put("result", rows);
    }

    @Override
    public void close() {
        Util.safeClose(flow);
        flow = null;
    }
}
