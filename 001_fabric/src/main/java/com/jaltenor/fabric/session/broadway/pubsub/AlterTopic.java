/*
 * Changes a topic's partition count: the three-argument action reads topic and partitions from
 * input, builds an options map and hands it to the inherited session's alterTopic; the
 * four-argument form ignores stageBind and delegates to it.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;

import java.util.Map;

public class AlterTopic extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        // Input is read under the lower-cased TOPIC name, but the map keeps that name in its own
        // case; partitions is widened to Long.
        Map<String, Object> options = Util.map(
                PubSubDefaults.TOPIC.getName(), input.string(PubSubDefaults.TOPIC.getName().toLowerCase()),
                PubSubDefaults.PARTITIONS.getName(), Long.valueOf(input.integer("partitions")));

        session.alterTopic(options);
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
