/*
 * Turns a raw message in the "GGMessage" field into a DataChangeEvent: the bytes become a string,
 * GGEvent parses it, and the wrapped event is written to "DataChange".
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.mdbf.event.DataChangeEvent;
import com.jaltenor.mdbf.kafka.GGEvent;

import java.nio.charset.StandardCharsets;

public class GGjson2DataChangeActor implements Actor {
    @Override
    public void action(Data input, Data output, Context context) throws Exception {

        // The cast fails with ClassCastException unless the field holds a byte array.
        byte[] msg = (byte[]) input.fields().get("GGMessage");
        // The bytes are decoded as UTF-8.
        GGEvent ggEvent = GGEvent.getEvent(new String(msg, StandardCharsets.UTF_8));
        DataChangeEvent event = new DataChangeEvent(ggEvent);
        output.put("DataChange",event);
    }
}
