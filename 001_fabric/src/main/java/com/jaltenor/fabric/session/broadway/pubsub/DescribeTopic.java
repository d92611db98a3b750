/*
 * Looks up the topic named in input through the inherited session and puts only its partition
 * count into output as partitionsCount; the four-argument action ignores stageBind and delegates.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;

public class DescribeTopic extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        // The superclass action runs first, before session is used.
        super.action(input, output, context);

        String topic = input.string("topic");
        output.put("partitionsCount", session.describeTopic(topic).getPartitionCount());
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
