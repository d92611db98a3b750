/*
 * Parses the "message" string into a DataChangeEvent through StreamSyncAPI and outputs it as
 * "data_change".
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.mdbf.api.StreamSyncAPI;
import com.jaltenor.mdbf.event.DataChangeEvent;

public class MdbFinderJsonConvertorActor implements Actor {
    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        String message = (String)input.fields().get("message");
        DataChangeEvent dcMessage = StreamSyncAPI.getEvent(message);
        // Counted only after getEvent returns, so a parse that throws is not counted.
        Stats.totalRecievedMessages.hit();
        output.fields().put( "data_change", dcMessage);
    }
}
