// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;

/**
 * Runs the inner flow named by the "flowName" input, on "threadCount" threads, once per input
 * element, and collects the results when "saveResults" is set. The other input fields are the
 * inner flow's arguments.
 */
public class InnerFlowAsync implements Actor {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates the inner flow; by default through the engine of the current flow.
     */
    protected Broadway.Flow createFlow(Context context, String flowName, Data input) throws Exception {
        return context.broadway().createFlow(flowName);
    }
}
