/*
 * Parses the "message" string with DataChangeMessage.fromJson and discards the result, leaving
 * output untouched; the only effect here is any exception the parse raises.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.mdbf.event.DataChangeMessage;

public class MdbFinderOrphanProcessorActor implements Actor {
    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        Object msg = input.fields().get("message");
        DataChangeMessage.fromJson((String)msg);
    }
}
