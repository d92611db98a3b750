/*
 * Puts the groups listed by the inherited session into output under groups; the four-argument
 * action ignores stageBind and delegates.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;

import java.util.ArrayList;

public class ListGroups extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        // Copying into an ArrayList gives output a list of its own, whatever collection listGroups
        // returns.
        output.put("groups", new ArrayList<>(session.listGroups()));
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
