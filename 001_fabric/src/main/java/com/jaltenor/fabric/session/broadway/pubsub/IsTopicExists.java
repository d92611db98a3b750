/*
 * Answers whether a topic exists: the topic from input goes to the inherited session and the
 * answer is stored under isExists; the four-argument form ignores stageBind and delegates.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;

public class IsTopicExists extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        // The topic is read under the lower-cased TOPIC name, the same input key AlterTopic and
        // CreateTopic use.
        output.put("isExists", session.isTopicExist(input.string(PubSubDefaults.TOPIC.getName().toLowerCase())));
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
