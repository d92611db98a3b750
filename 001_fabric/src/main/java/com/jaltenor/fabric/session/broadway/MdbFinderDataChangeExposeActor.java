/*
 * Flattens the DataChangeEvent in the "data_change" input into separate output fields: schema,
 * table, operation, both timestamps, position and the before/after value maps.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.mdbf.event.DataChangeEvent;

public class MdbFinderDataChangeExposeActor implements Actor {
    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        DataChangeEvent dcMessage = (DataChangeEvent)input.fields().get("data_change");
        output.fields().put( "schema", dcMessage.getSchema());
        output.fields().put( "table", dcMessage.getTableName());
        output.fields().put( "operation", dcMessage.getOperation());
        output.fields().put( "operation_time", dcMessage.getDates().getOpDate());
        output.fields().put( "current_time", dcMessage.getDates().getCurrDate());
        output.fields().put( "pos", dcMessage. getPos());
        // The row images come out as "before" and "after", while MdbFinderDcCtorActor reads them
        // from "values_before" and "values_after".
        output.fields().put( "before", dcMessage. getBeforeMap());
        output.fields().put( "after", dcMessage. getAfterMap());
    }
}
