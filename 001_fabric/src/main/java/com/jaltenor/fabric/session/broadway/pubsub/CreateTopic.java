/*
 * Creates a topic from actor input: the three-argument action gathers topic, partition count,
 * replication factor and retention into an options map for the inherited session's createTopic,
 * and the four-argument form ignores stageBind and delegates to it.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.BasicPubSubConfiguration;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;

import java.util.Map;

public class CreateTopic extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        // Numeric inputs are read as integers and widened to Long; the topic is read under the
        // lower-cased TOPIC name, while map keys keep each constant's own name.
        Map<String, Object> options = Util.map(
                PubSubDefaults.TOPIC.getName(), input.string(PubSubDefaults.TOPIC.getName().toLowerCase()),
                PubSubDefaults.PARTITIONS.getName(), Long.valueOf(input.integer("partitions")),
                BasicPubSubConfiguration.TOPIC_REPLICATION_FACTOR.getName(), Long.valueOf(input.integer("replication")),
                BasicPubSubConfiguration.RETENTION_MS.getName(), Long.valueOf(input.integer("retention"))
        );

        session.createTopic(options);
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
