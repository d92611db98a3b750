/*
 * Deletes the topic named in input by handing the inherited session's removeTopics a predicate;
 * the four-argument action ignores stageBind and delegates.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.fabric.common.Util;

public class DeleteTopic extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        String topic = input.string("topic");

        // Matching ignores case, and an empty topic name matches nothing, so no topic is removed.
        session.removeTopics(item -> {
            if (!Util.isEmpty(topic) && topic.equalsIgnoreCase(item)) {
                return true;
            }
            return false;
        });
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
