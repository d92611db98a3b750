/*
 * Reads the "message" input as a String and parses it with DataChangeMessage.fromJson, discarding
 * the result and writing nothing to output.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.mdbf.event.DataChangeMessage;

public class MdbFinderPsgrsOrphanProcessorActor implements Actor  {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        Object msg = input.fields().get("message");
        DataChangeMessage.fromJson((String)msg);
    }
}
