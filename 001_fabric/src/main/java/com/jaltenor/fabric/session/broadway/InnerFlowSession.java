/*
 * Runs an inner flow through BroadwayFlowRemote, using the input's luType and affinity. It strips
 * this actor's own settings from the data before the flow acts.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.actors.builtin.InnerFlowAsync;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;

public class InnerFlowSession extends InnerFlowAsync {

    private static final String[] actorParams = {"flowName", "threadCount", "luType","threadCount","saveResults","affinity"};

    @Override
    protected Broadway.Flow createFlow(Context context, String flowName, Data input) {
        return new BroadwayFlowRemote(input.string("luType"), flowName,input.string("affinity")){

            @Override
            public Data act(Data data, Context context) throws BroadwayException {
                // Removing these keys mutates the passed Data, so the inner flow sees only its own
                // arguments, not flowName, luType, saveResults or affinity.
                for (String k: actorParams){
                    data.remove(k);
                }
                return super.act(data, context);
            }
        };
    }

}
