/*
 * Puts the topic names listed by the inherited session into output under topics as a String array;
 * the four-argument action ignores stageBind and delegates.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;

import java.util.ArrayList;
import java.util.List;

public class ListTopics extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        List<String> topics = new ArrayList<>(session.listTopics());
        // The collection is copied into a list first so toArray can size a String array; an empty
        // listing yields an empty array.
        output.put("topics", topics.toArray(new String[topics.size()]));
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
